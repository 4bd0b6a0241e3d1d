package com.norrazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrazo.activities.SplashScreenActivity;
import com.norrazo.api.IOpenVPNAPIService;
import com.norrazo.api.VpnApiService;
import com.norrazo.utils.DownloadManager;
import com.norrazo.utils.LocalConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the tests share: fresh singletons, config defaults, the bound API service, a list download. */
public class TestSupport {

    /** Drops the process-wide singletons, which outlive a test in Robolectric's sandbox. */
    public static void reset() throws Exception {
        // Each named class must declare a static field called "instance"; a wrong name makes reset
        // throw ClassNotFoundException or NoSuchFieldException before the later resets run.
        for (String name : new String[]{"com.norrazo.utils.LocalConfig", "com.norrazo.utils.LogSender",
                "com.norrazo.utils.DownloadManager", "com.norrazo.utils.SignatureVerifier",
                "com.norrazo.utils.CrashReporter", "com.norrazo.core.LogSettings",
                "com.google.firebase.remoteconfig.FirebaseRemoteConfig"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        // The list screen takes a download under this id, so one left set would hand a later test
        // an earlier test's list.
        setStatic(SplashScreenActivity.class, "listDownloadId", null);
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);  // the user gave VPN consent
        // Both ad networks start with no fill; a test that wants an ad turns fill on after calling
        // reset.
        com.facebook.ads.InterstitialAd.setFillForTests(false);
        com.google.android.gms.ads.InterstitialAd.setFillForTests(false);
    }

    /**
     * Passes null as the target, so the field must be static; a final static field still cannot be
     * set.
     */
    public static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Looks only at the runtime class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    public static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** LocalConfig's defaults with no carrier listed (the carrier names are hidden), and the overrides. */
    public static void configDefaults(Object... overrides) {
        LocalConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("web_connected_activity", false);
        defaults.put("vpnlogonstate", "GET_CONFIG");
        defaults.put("ostate0", "CONNECTED|SUCCESS");
        defaults.put("ostate1", "AUTH_FAILED");
        defaults.put("vpp", 443);
        // Overrides are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a key that is not a String throws ClassCastException. A later key replaces a default,
        // e.g. ("vpp", 1194) replaces 443.
        for (int i = 0; i < overrides.length; i += 2) defaults.put((String) overrides[i], overrides[i + 1]);
        FirebaseRemoteConfig.getInstance().setDefaults(defaults);
    }

    /** Hands bindService the API service's real binder, as the device would. */
    public static IOpenVPNAPIService bindApiService() {
        // The action and package must match what the app binds with, since the shadow hands this
        // binder only to an equal intent.
        Intent intent = new Intent(IOpenVPNAPIService.class.getName()).setPackage("com.norrazo");
        // setupService creates the service first, so onBind runs on a created instance.
        android.os.IBinder binder = Robolectric.setupService(VpnApiService.class).onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), VpnApiService.class), binder);
        // A binder from the same process makes asInterface return the Stub itself, so calls run
        // in-process and synchronously.
        return IOpenVPNAPIService.Stub.asInterface(binder);
    }

    /** A StatusQueue registered with the service, emptied of the state that registering sends at once. */
    public static StatusQueue register(IOpenVPNAPIService service) throws android.os.RemoteException {
        StatusQueue status = new StatusQueue();
        service.registerStatusCallback(status);
        status.states.clear();
        return status;
    }

    /** A status callback that keeps every "STATE|message" it is sent. */
    public static class StatusQueue extends com.norrazo.api.IOpenVPNStatusCallback.Stub {
        /**
         * A blocking queue, because newStatus can run on the service's threads while the test
         * waits in await.
         */
        public final java.util.concurrent.BlockingQueue<String> states = new java.util.concurrent.LinkedBlockingQueue<>();
        public String uuid;

        @Override
        public void newStatus(String uuid, String state, String message, String level) {
            // Keeps only the most recent uuid.
            this.uuid = uuid;
            states.add(state + "|" + message);
        }

        /** Waits for the next status that starts with prefix; fails on a CONNECTED before it. */
        public String await(String prefix) throws InterruptedException {
            // Each poll waits up to 10 seconds for the next status and discards the ones that
            // don't match. The total wait is unbounded while statuses keep arriving.
            for (String s; (s = states.poll(10, java.util.concurrent.TimeUnit.SECONDS)) != null; ) {
                if (s.startsWith(prefix)) return s;
                // The prefix is checked first, so await("CONNECTED") returns the status rather
                // than failing.
                if (s.startsWith("CONNECTED")) throw new AssertionError("reached " + s + " before " + prefix);
            }
            throw new AssertionError("no " + prefix);
        }
    }

    /** A finished background download, under SplashScreenActivity's id, of the list encrypted with MainFragment's host key. */
    public static void finishedListDownload(String json) throws Exception {
        File file = File.createTempFile("list", ".bin");
        // The file is removed only when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), encryptedList(json));
        Long id = DownloadManager.getInstance().startDownload(file.toURI().toString(), (url, message) -> { });
        // Waits until the download is finished, so the list screen finds it complete under the id.
        DownloadManager.getInstance().waitForDownload(id);
        setStatic(SplashScreenActivity.class, "listDownloadId", id);
    }

    /** The list as the server sends it: encrypted with MainFragment's host key. */
    public static byte[] encryptedList(String json) throws Exception {
        // The key decodes to 16 bytes, which is exactly the four words xteaEncrypt reads.
        return xteaEncrypt(Base64.getDecoder().decode("CRbIV2yYW3mCoDZ8Nhk+bg=="), json.getBytes("UTF-8"));
    }

    /** XTEA encryption, the inverse of XteaCipher, with its key schedule; zero padding as it trims. */
    public static byte[] xteaEncrypt(byte[] key, byte[] plain) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            // Builds big-endian words. The lower three bytes are masked with 255 so a negative
            // byte does not sign-extend into the upper bits. A key shorter than 16 bytes throws.
            k[i] = (key[4 * i] << 24) | (key[4 * i + 1] & 255) << 16 | (key[4 * i + 2] & 255) << 8 | key[4 * i + 3] & 255;
        }
        int[] rk = new int[32];
        // Precomputes 16 cycles of two round keys each. The even key uses sum before adding the
        // XTEA delta and the odd key uses it after, with int overflow wrapping. Example: rk[0] =
        // k[0], and since (0x9E3779B9 >>> 11) & 3 is 3, rk[1] = 0x9E3779B9 + k[3].
        for (int i = 0, sum = 0; i < 16; i++) {
            rk[2 * i] = sum + k[sum & 3];
            sum += 0x9E3779B9;
            rk[2 * i + 1] = sum + k[sum >>> 11 & 3];
        }
        // Rounds up to whole 8-byte blocks with zero bytes, e.g. 13 bytes become 16 and empty
        // input gives empty output. Plain text ending in zero bytes would lose them when
        // decryption trims the padding.
        byte[] data = java.util.Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
        for (int o = 0; o < data.length; o += 8) {
            int v0 = (data[o] & 255) << 24 | (data[o + 1] & 255) << 16 | (data[o + 2] & 255) << 8 | data[o + 3] & 255;
            int v1 = (data[o + 4] & 255) << 24 | (data[o + 5] & 255) << 16 | (data[o + 6] & 255) << 8 | data[o + 7] & 255;
            // The + binds tighter than ^, so each step is ((v1 << 4 ^ v1 >>> 5) + v1) ^ rk[r]. The
            // shifts must stay logical (>>>) for negative words.
            for (int r = 0; r < 32; r += 2) {
                v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ rk[r];
                v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ rk[r + 1];
            }
            for (int b = 0; b < 4; b++) {
                // Writes each block back big-endian into the padded copy, leaving plain unchanged.
                data[o + b] = (byte) (v0 >>> (24 - 8 * b));
                data[o + 4 + b] = (byte) (v1 >>> (24 - 8 * b));
            }
        }
        return data;
    }

    /** Runs the main looper, and lets other threads work, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds. Each round advances the looper clock 50 ms and sleeps 25 ms of real
        // time, about 5 seconds real and 10 seconds of looper time in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Checks once more, so a condition that turns true during the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting");
    }
}
