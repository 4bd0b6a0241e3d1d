/*
 * Exposes an AIDL stub that starts and stops a single OpenVPN engine and sends its state changes
 * to every registered status callback. The engine, the profiles stored by UUID, the last reported
 * state, the country code and the connection time are all static, so any binding of any instance
 * sees the same connection. engineLock guards the engine and the profiles, while callbacks doubles
 * as the lock for the last state, so a newly registered callback gets the latest state at once.
 * Starting a profile always stops the running engine first.
 */
package com.norrazo.api;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.norrazo.core.LogSettings;

import java.util.HashMap;
import java.util.UUID;

import openvpn.OpenVpnEngine;

/**
 * The VPN API service, bound by the action com.norrazo.api.IOpenVPNAPIService: it runs the OpenVPN
 * engine and sends each of its states to every registered callback.
 */
public class VpnApiService extends Service {
    // The connection and its values outlive one binding (ConnectedActivity binds after
    // MainFragment has unbound), so they are kept for the whole process.
    private static final Object engineLock = new Object();
    /**
     * Callbacks of all clients; RemoteCallbackList drops a callback once its process dies.
     */
    private static final RemoteCallbackList<IOpenVPNStatusCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Configs under the UUID that startVPN gave them, so startProfile can start one again; the
     * shown code only adds entries.
     */
    private static final HashMap<String, String> profiles = new HashMap<>();
    private static OpenVpnEngine engine;
    private static String currentUuid = "";
    /**
     * Before any engine has run, a new callback gets NOPROCESS with an empty uuid and message.
     */
    private static String currentState = "NOPROCESS";
    private static String currentMessage = "";
    private static String countryCode;
    /**
     * Milliseconds since the epoch at the latest CONNECTED report; 0 until the first one.
     */
    private static long connectionStartTime;

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public Intent prepare(String packageName) {
            // Null when consent is already given; otherwise the system consent intent for the
            // client to launch.
            return VpnService.prepare(VpnApiService.this);
        }

        @Override
        public void startProfile(String profileUUID) {
            String config;
            synchronized (engineLock) {
                config = profiles.get(profileUUID);
            }
            // An unknown UUID starts nothing and reports no state.
            if (config != null) startEngine(profileUUID, config);
        }

        @Override
        public void startVPN(String inlineConfig) {
            // Without consent no engine starts; callbacks get USER_VPN_PERMISSION_CANCELLED with
            // an empty uuid, which levelOf maps to LEVEL_NOTCONNECTED.
            if (VpnService.prepare(VpnApiService.this) != null) {
                report("", "USER_VPN_PERMISSION_CANCELLED", "");
                return;
            }
            // Each call stores the config under a new UUID, even when the same config was given
            // before.
            String uuid = UUID.randomUUID().toString();
            synchronized (engineLock) {
                profiles.put(uuid, inlineConfig);
            }
            startEngine(uuid, inlineConfig);
        }

        @Override
        public void disconnect() {
            stopEngine();
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException {
            if (cb == null) return;
            callbacks.register(cb);
            String uuid, state, message;
            // The three values are read together under the lock report writes them under, so they
            // always belong to the same report; a client that registers after CONNECTED still
            // learns it.
            synchronized (callbacks) {
                uuid = currentUuid;
                state = currentState;
                message = currentMessage;
            }
            cb.newStatus(uuid, state, message, levelOf(state));
        }

        @Override
        public void unregisterStatusCallback(IOpenVPNStatusCallback cb) {
            callbacks.unregister(cb);
        }

        @Override
        public void setCountryCode_APIService(String code) {
            countryCode = code;
        }

        @Override
        public String getVpnServerCountryCode_APIService() {
            return countryCode;
        }

        @Override
        public long getConnectionStartTime_APIService() {
            return connectionStartTime;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static void startEngine(final String uuid, String config) {
        // Stopping and creating happen under one lock, so two concurrent starts cannot leave two
        // engines running; the listener tags each state with the uuid of its own profile.
        synchronized (engineLock) {
            stopEngine();
            engine = new OpenVpnEngine(new OpenVpnEngine.StateListener() {
                @Override
                public void onState(String state, String message) {
                    report(uuid, state, message);
                }
            });
            engine.start(config);
        }
    }

    private static void stopEngine() {
        synchronized (engineLock) {
            // Has no effect when no engine runs, so repeated disconnects do nothing.
            if (engine != null) {
                engine.stop();
                engine = null;
            }
        }
    }

    private static String levelOf(String state) {
        // GET_CONFIG gives LEVEL_CONNECTING; any state not listed, such as EXITING or
        // USER_VPN_PERMISSION_CANCELLED, gives LEVEL_NOTCONNECTED.
        switch (state) {
            case "CONNECTED":
                return "LEVEL_CONNECTED";
            case "CONNECTING":
            case "GET_CONFIG":
                return "LEVEL_CONNECTING";
            default:
                return "LEVEL_NOTCONNECTED";
        }
    }

    private static void report(String uuid, String state, String message) {
        // Updating and broadcasting under one lock keeps registerStatusCallback from reading a
        // half-written state and keeps broadcasts from overlapping, since RemoteCallbackList
        // allows one broadcast at a time.
        synchronized (callbacks) {
            if (state.equals("CONNECTED")) connectionStartTime = System.currentTimeMillis();
            currentUuid = uuid;
            currentState = state;
            currentMessage = message;
            if (LogSettings.getInstance().isVerbose()) Log.i("OpenVPN", state + "|" + message);
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).newStatus(uuid, state, message, levelOf(state));
                } catch (RemoteException e) {
                    Log.w("OpenVPN", "status callback failed", e);
                }
            }
            callbacks.finishBroadcast();
        }
    }
}
