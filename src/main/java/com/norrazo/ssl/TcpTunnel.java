/*
 * Each tunnel is a thread that accepts local connections; for each one it opens an SSL socket to
 * the remote end and starts two pump threads, one per direction. Every socket it opens goes
 * through track, so close can shut the listener and all open connections at once, and track
 * refuses sockets once the listener is closed. The listener binds in the constructor, so a port
 * already in use fails at construction, before the thread starts.
 */
package com.norrazo.ssl;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One tunnel: listens on 127.0.0.1:localPort and carries each accepted connection, both ways,
 * over SSL to remoteHost:remotePort.
 */
class TcpTunnel extends Thread {
    private final ServerSocket listener;
    private final String remoteHost;
    private final int remotePort;
    private final SSLSocketFactory factory;
    /**
     * Every socket opened so far, guarded by this object's lock; sockets that have closed stay
     * listed until close clears the list.
     */
    private final List<Socket> sockets = new ArrayList<>();

    TcpTunnel(int localPort, String remoteHost, int remotePort, String pkcsFile, String pkcsPassword)
            throws IOException, GeneralSecurityException {
        super("tunnel-" + localPort);
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.factory = socketFactory(pkcsFile, pkcsPassword);
        this.listener = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** The client key of the PKCS#12 file when one is given; the servers are known by address only, so their certificates are not checked. */
    private static SSLSocketFactory socketFactory(String pkcsFile, String pkcsPassword)
            throws IOException, GeneralSecurityException {
        KeyManager[] keyManagers = null;
        // Without a PKCS#12 file no client key is offered; a null password counts as an empty one.
        if (pkcsFile != null && !pkcsFile.isEmpty()) {
            char[] password = pkcsPassword == null ? new char[0] : pkcsPassword.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(pkcsFile)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustAll = {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        // A null random source lets the provider use its default SecureRandom.
        context.init(keyManagers, trustAll, null);
        return context.getSocketFactory();
    }

    @Override
    public void run() {
        // close makes accept throw, which ends this loop; that exception is not logged because the
        // listener is already closed.
        while (!listener.isClosed()) {
            try {
                final Socket local = listener.accept();
                track(local);
                // Each connection gets its own thread, so a slow remote connect does not hold up
                // the next accept.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        carry(local);
                    }
                }).start();
            } catch (IOException e) {
                if (!listener.isClosed()) Log.w("SSLDroid", "accept failed", e);
            }
        }
    }

    private void carry(Socket local) {
        try {
            Socket remote = factory.createSocket(remoteHost, remotePort);
            track(remote);
            // The pumps run on their own threads, so carry returns at once and its thread ends.
            pump(local, remote);
            pump(remote, local);
        } catch (IOException e) {
            Log.w("SSLDroid", "connection to " + remoteHost + ":" + remotePort + " failed", e);
            // Only the local socket needs closing here: a failed createSocket returns no remote
            // socket, and a remote socket refused by track was closed there.
            closeQuietly(local);
        }
    }

    /** Copies from one socket to the other on a thread of its own; the end of either closes both. */
    private void pump(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    // Each chunk is flushed at once, so small interactive messages are not held
                    // back.
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // one side closed
                }
                // Closing both ends also stops the opposite pump, since its blocked read then
                // fails.
                closeQuietly(from);
                closeQuietly(to);
            }
        }).start();
    }

    /**
     * Shares its lock with close, so a socket cannot be added after close has run without being
     * closed.
     */
    private synchronized void track(Socket socket) throws IOException {
        if (listener.isClosed()) {
            socket.close();
            throw new IOException("tunnel closed");
        }
        sockets.add(socket);
    }

    synchronized void close() {
        closeQuietly(listener);
        // Sockets that already closed are closed again here; closeQuietly ignores any exception.
        for (Socket socket : sockets) closeQuietly(socket);
        sockets.clear();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
