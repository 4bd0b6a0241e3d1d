package com.norrazo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrazo.R;
import com.norrazo.TestSupport;
import com.norrazo.api.IOpenVPNAPIService;
import com.norrazo.ssl.SSLDroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The connected screen, also opened by the link norrazo://disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    private IOpenVPNAPIService service;
    private TestSupport.StatusQueue status;
    /**
     * Stands in as the VPN remote; port 0 lets the system pick a free port, read back with
     * getLocalPort.
     */
    private ServerSocket tunnel;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        service = TestSupport.bindApiService();
        status = TestSupport.register(service);
        tunnel = new ServerSocket(0);
        service.startVPN("remote 127.0.0.1 " + tunnel.getLocalPort());
        // await skips other states but fails if a CONNECTED state arrives first; the poll that
        // follows then requires CONNECTED|SUCCESS to be the very next state.
        status.await("GET_CONFIG");
        assertEquals("CONNECTED|SUCCESS", status.states.poll(10, TimeUnit.SECONDS));
        service.setCountryCode_APIService("de");
    }

    private void assertDisconnected(ConnectedActivity activity) throws Exception {
        // NOPROCESS is the state the callback receives once the disconnect has reached the
        // service.
        status.await("NOPROCESS");
        assertLeftForTheAdScreen(activity);
    }

    /** The tunnel is stopped and the ad screen opened. */
    private void assertLeftForTheAdScreen(ConnectedActivity activity) throws Exception {
        // getNextStoppedService and getNextStartedActivity take the oldest recorded entry, so
        // SSLDroid and the ad screen must each be the first of their kind.
        assertEquals(SSLDroid.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(DisconnectShowAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Closing here frees the port; every test ends through this helper.
        tunnel.close();
    }

    @Test
    public void showsTheCountryFlagAndTimerThenDisconnects() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectedActivity.class).putExtra("flag", "flag_big_de");
        ActivityController<ConnectedActivity> controller = Robolectric.buildActivity(ConnectedActivity.class, intent).create();
        ConnectedActivity activity = controller.get();
        // Right after create, before the service binds, the big flag is the flag_big_un
        // placeholder.
        assertEquals(R.drawable.flag_big_un, shadowOf(((ImageView) activity.findViewById(R.id.imageViewBigFlag)).getDrawable()).getCreatedFromResId());
        controller.start().resume().visible();
        // Idling runs the service connection callback, which fills in the country text and sets
        // the flag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("You are now connected to: Germany", ((TextView) activity.findViewById(R.id.txtConnectedTo)).getText().toString());
        // flag_big_de, set once the service binds, is an alias of the placeholder
        assertEquals(R.drawable.flag_big_un, shadowOf(((ImageView) activity.findViewById(R.id.imageViewBigFlag)).getDrawable()).getCreatedFromResId());
        long started = service.getConnectionStartTime_APIService();
        long base = ((Chronometer) activity.findViewById(R.id.chronometer)).getBase();
        // The base is on the elapsedRealtime clock and the start time on the wall clock, so
        // subtracting their offset converts it: started 1,000,000 with now 1,005,000 and elapsed
        // 50,000 gives offset 955,000 and base 45,000, five seconds back. The 1000 ms delta covers
        // time passing between the clock reads.
        assertEquals(started - (System.currentTimeMillis() - SystemClock.elapsedRealtime()), base, 1000);

        activity.findViewById(R.id.buttonDisconnect).performClick();
        assertDisconnected(activity);
    }

    /** Disconnect before the service is bound stops the tunnel and leaves, without a crash. */
    @Test
    public void disconnectBeforeTheServiceIsBoundStillLeaves() throws Exception {
        // Only created, never started, so the screen never binds to the service.
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class).create().get();
        activity.findViewById(R.id.buttonDisconnect).performClick();
        assertLeftForTheAdScreen(activity);
        // The screen never reached the service, so the service is disconnected here to leave no
        // connection for later tests.
        service.disconnect();
    }

    @Test
    public void theDisconnectLinkDisconnectsByItself() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("norrazo://disconnect"));
        // Resolving through the package manager checks that the manifest routes the link to this
        // activity.
        assertEquals(ConnectedActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        ConnectedActivity activity = Robolectric.buildActivity(ConnectedActivity.class, link).setup().get();
        // Nothing is clicked: opening the screen from the link alone must disconnect.
        assertDisconnected(activity);
    }
}
