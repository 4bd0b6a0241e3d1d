/*
 * Maps a state carried in a Message to its display text, and switches the verbose flag in
 * LogSettings that VpnApiService checks before logging each state.
 */
package com.norrazo.core;

import android.content.Context;
import android.os.Message;

import com.norrazo.R;

/**
 * Texts of the VPN's states, and the verbose VPN log switch.
 */
public class VpnStatus {

    public static void startLogcat(LogSettings settings) {
        settings.setVerbose(true);
    }

    public static void stopLogcat(LogSettings settings) {
        settings.setVerbose(false);
    }

    /**
     * The text of the state in message.obj ("STATE|message"), or "" for a state without one.
     */
    public static String getStatusText(Context context, Message message) {
        // A message whose obj is not a String, including a null obj, gives an empty text.
        if (!(message.obj instanceof String)) return "";
        // The split limit of 2 keeps only the part before the first bar: "CONNECTED|ok|x" gives
        // CONNECTED, and text without a bar is taken whole.
        String state = ((String) message.obj).split("\\|", 2)[0];
        switch (state) {
            case "CONNECTING":
                return context.getString(R.string.state_connecting);
            case "GET_CONFIG":
                return context.getString(R.string.state_get_config);
            case "CONNECTED":
                return context.getString(R.string.state_connected);
            case "EXITING":
                return context.getString(R.string.state_exiting);
            case "NOPROCESS":
                return context.getString(R.string.state_noprocess);
            case "USER_VPN_PERMISSION_CANCELLED":
                return context.getString(R.string.state_user_vpn_permission_cancelled);
            default:
                return "";
        }
    }
}
