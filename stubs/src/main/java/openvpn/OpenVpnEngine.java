// Plain stand-in for the OpenVPN engine: its native program and the tun device can't run here.
// It reads the inline config's first "remote HOST PORT" line, reports CONNECTING, opens a TCP
// connection to that address, then reports GET_CONFIG and CONNECTED|SUCCESS and holds the
// connection until stopped. A connection that fails reports EXITING with its error text and never
// CONNECTED. Stopping closes the connection and reports NOPROCESS.
package openvpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVpnEngine {
    public interface StateListener {
        void onState(String state, String message);
    }

    private final StateListener listener;
    private Socket socket;
    private boolean stopped;

    public OpenVpnEngine(StateListener listener) {
        this.listener = listener;
    }

    public void start(final String config) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(config);
            }
        }, "openvpn").start();
    }

    private void connect(String config) {
        String host = null;
        int port = 1194;
        for (String line : config.split("\r?\n")) {
            String[] tokens = line.trim().split("\\s+");
            if (tokens[0].equals("remote") && tokens.length >= 2) {
                host = tokens[1];
                if (tokens.length >= 3) port = Integer.parseInt(tokens[2]);
                break;
            }
        }
        if (host == null) {
            report("EXITING", "no remote in config");
            return;
        }
        report("CONNECTING", "");
        Socket s = new Socket();
        try {
            synchronized (this) {
                if (stopped) return;
                socket = s;
            }
            s.connect(new InetSocketAddress(host, port), 10000);
            report("GET_CONFIG", "");
            report("CONNECTED", "SUCCESS");
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) >= 0) {
                // the tunnel's traffic is not carried here: the connection is only held
            }
            report("EXITING", "connection closed by the server");
        } catch (IOException e) {
            report("EXITING", String.valueOf(e.getMessage()));
        }
    }

    private synchronized void report(String state, String message) {
        if (!stopped) listener.onState(state, message);
    }

    public synchronized void stop() {
        if (stopped) return;
        listener.onState("NOPROCESS", "");
        stopped = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
