package com.norrazo.api;

import android.content.Intent;
import com.norrazo.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    /** The system's VPN consent intent, or null once consent is given. */
    Intent prepare(String packageName);

    void startProfile(String profileUUID);

    void startVPN(String inlineConfig);

    void disconnect();

    void registerStatusCallback(IOpenVPNStatusCallback cb);

    void unregisterStatusCallback(IOpenVPNStatusCallback cb);

    void setCountryCode_APIService(String countryCode);

    String getVpnServerCountryCode_APIService();

    /** Wall-clock time in ms at which the current connection reached CONNECTED. */
    long getConnectionStartTime_APIService();
}
