/*
 * Drives the app inside Robolectric as a host would. It registers a binder for the API bind
 * intent, then loops over activities: it builds each one with its intent, lets the main looper and
 * any started services run, and takes the next started activity from the shadow application.
 * Across the loop it shares a map of live service controllers keyed by class name, plus two
 * markers that keep dialogs and toasts from being printed twice. A run ends when an intent
 * resolves outside the package, when a screen starts nothing within ten seconds, after ten
 * screens, or at the first throwable, whose app frames are printed.
 */
package com.norrazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrazo.activities.SplashScreenActivity;
import com.norrazo.api.IOpenVPNAPIService;
import com.norrazo.api.VpnApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (see README): runs the app under Robolectric, doing the host's part and no more. It
 * starts SplashScreenActivity, or the activity named by -Dapp.start (with -Dapp.data as a VIEW
 * link, as `am start` would), then each activity that the app starts in turn; hands the bound
 * VPN API service its real binder and runs the services that the app starts; prints each screen's
 * texts, dialogs and toasts, and where the run stops. Not run by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The application Robolectric created for this run; its shadow records started activities,
     * started and stopped services, and shown toasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live services keyed by fully qualified class name, so a second start of the same class
     * reuses its controller, as Android sends a new onStartCommand to a running service rather
     * than building a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * How many toasts print has already seen; only a rise past this count prints the latest toast.
     */
    private int toastsShown = 0;
    /**
     * The dialog printed last, compared by identity so the same dialog is not printed again on a
     * later screen.
     */
    private Dialog lastDialog = null;

    @Test
    public void start() throws Exception {
        ShadowVpnService.setPrepareResult(null);  // the user gives the VPN consent that the system asks for
        // The API client binds with this action and package; registering the stub of a
        // VpnApiService built here connects that bindService call to the service's real binder.
        Intent apiIntent = new Intent(IOpenVPNAPIService.class.getName()).setPackage("com.norrazo");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(apiIntent,
                new ComponentName(app, VpnApiService.class),
                Robolectric.setupService(VpnApiService.class).onBind(apiIntent));

        // Defaults to the splash screen; an explicit class name lets activityName take it straight
        // from the component.
        Intent next = new Intent().setClassName(app, System.getProperty("app.start", SplashScreenActivity.class.getName()));
        String data = System.getProperty("app.data", "");
        // An empty app.data leaves a plain explicit intent; otherwise the intent carries action
        // VIEW and the parsed link as its data.
        if (!data.isEmpty()) next.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        try {
            // The limit of 10 screens stops two activities that start each other from looping
            // forever; next becomes null when settle sees no new activity.
            for (int screens = 0; next != null && screens < 10; screens++) {
                String name = activityName(next);
                // A null name means the intent resolved to no activity of this package, such as a
                // web link, which the host would hand to another app.
                if (name == null) {
                    System.out.println("== opens outside the app: " + next);
                    return;
                }
                System.out.println("== starts " + name);
                // setup() runs create, start, postCreate, resume and visible, so the screen is
                // laid out before settle reads it.
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
                next = settle(activity);
            }
            System.out.println("== no further screen");
        } catch (Throwable t) {
            System.out.println("== stops: " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                // Only app frames are printed, leaving out framework frames and this launcher's
                // own, so the trace points at app code.
                if (e.getClassName().startsWith("com.norrazo") && !e.getClassName().equals(AppLauncher.class.getName())) {
                    System.out.println("   at " + e);
                }
            }
        }
    }

    /**
     * An explicit component is taken as is, even when no such class exists (Class.forName then
     * throws and the run stops); otherwise the package manager resolves the intent, and a match
     * counts only when it belongs to com.norrazo.
     */
    private String activityName(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo.packageName.equals("com.norrazo") ? info.activityInfo.name : null;
    }

    /** Runs the main looper and the app's services until the screen starts another, or 10 s. */
    private Intent settle(Activity activity) throws Exception {
        // Each of up to 50 rounds advances the main looper's clock by 200 ms, so 50 rounds make
        // the 10 s; the 50 ms real sleep lets background threads post their results back to the
        // looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            // Services run after the looper, so those started by this round's callbacks get
            // onStartCommand before the next activity check.
            runServices();
            // Only one started activity is taken per settle; any others stay queued in the shadow
            // and come out at the next settle.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                print(activity);
                return started;
            }
        }
        // Returning null after 50 quiet rounds ends the launcher's loop.
        print(activity);
        return null;
    }

    /**
     * Stops are handled before starts, so a service stopped and started again in the same round is
     * destroyed and then rebuilt with a new controller.
     */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() == null) continue;
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            // A stop for a service never started here has no controller, but it is still printed.
            if (controller != null) controller.destroy();
            System.out.println("-- stops service " + intent.getComponent().getShortClassName());
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;  // a binding, already handed its binder
            String name = intent.getComponent().getClassName();
            System.out.println("-- starts service " + intent.getComponent().getShortClassName());
            try {
                ServiceController<? extends Service> controller = services.get(name);
                // The first start of a class creates the service; later starts reuse the
                // controller, keeping state in the running instance.
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, controller);
                }
                // Every start uses flags 0 and start id 1; the id does not count up between
                // starts.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("   not in the app: " + name);
            }
        }
    }

    private void print(Activity activity) {
        System.out.println("-- screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "   ");
        // The latest dialog shown anywhere, which may belong to an earlier screen; the identity
        // check against lastDialog keeps it from printing twice.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            System.out.println("-- dialog" + (dialog.isShowing() ? "" : " (closed)"));
            printTexts(dialog.getWindow().getDecorView(), "   ");
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // When several toasts appeared since the last print, only the latest text is shown, but
        // the count moves past all of them: with toastsShown 1 and 3 shown, one line prints and
        // toastsShown becomes 3.
        if (toasts.size() > toastsShown) {
            toastsShown = toasts.size();
            System.out.println("-- toast (the latest): " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printTexts(View view, String indent) {
        // Depth first; a view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            // An empty EditText prints its hint, marked as such, so input fields still show up in
            // the output.
            if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) text = "[hint] " + tv.getHint();
            if (!text.isEmpty()) {
                // Line breaks become spaces so each text stays on one output line.
                System.out.println(indent + text.replace('\n', ' ') + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (view instanceof AdapterView) {
            // Adapter views are printed from their adapter, not from their child views, so rows
            // off screen print too; each row view is built fresh with no recycled view.
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                printTexts(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
