package com.norrazo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Pinger {
    private static final String[] dnsServers = { "8.8.8.8", "203.0.113.10" };
    private static Pinger instance = null;
    private String lastOutput = "";
    private boolean enabled;
    private boolean busy = false;
    private int timeoutMs;

    public interface PingListener {
    }

    private Pinger()
    {
        lastOutput = "";
        enabled = true;
        busy = false;
        timeoutMs = 1500;
    }

    public static Pinger getInstance() {
        if (instance == null) {
            instance = new Pinger();
        }
        return instance;
    }


    public String ping(String serverAddress) {
        // Send two echo requests and return the raw command output
        String output = "";
        String[] command = {"/system/bin/ping", "-c", "2", serverAddress};

        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer stringOutput = new StringBuffer();
            int read;
            while ((read = reader.read(buffer)) > 0) {
                stringOutput.append(buffer, 0, read);
            }
            reader.close();
            output = stringOutput.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return output;
    }

    public Integer pingLatency(String serverAddress) {
        String pingString = ping(serverAddress);
        String[] tokens = pingString.split("/");

        if (tokens.length != 7) {
            return -2;
        }

        Float latency;

        try {
            latency = Float.parseFloat(tokens[4]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -2;
        }

        return latency.intValue();
    }
}
