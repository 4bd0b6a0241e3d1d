package com.norrazo.api;

/** Receives every state of the VPN connection. */
oneway interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
}
