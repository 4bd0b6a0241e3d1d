/*
 * Stores one tunnel with SslHelper, then starts SSLDroid with a ResultReceiver whose result codes
 * go into a blocking queue. One test writes plaintext to the tunnel's local port and expects it
 * back from a TLS echo server behind it; the other holds the local port open first and expects a
 * nonzero code. echoServer loads its key pair from the test resource server.p12, and freePort
 * finds an unused port.
 */
package com.norrazo.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.norrazo.ssl.helper.SslHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** The SSL tunnel that SSLDroid runs for each tunnel SslHelper stores. */
@RunWith(RobolectricTestRunner.class)
public class SSLDroidTest {
    /**
     * take() blocks until the service reports, so a test waits for the tunnel to start before
     * connecting to it.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    private ServiceController<SSLDroid> startWithTunnel(int localPort, int remotePort) {
        SslHelper helper = new SslHelper(RuntimeEnvironment.getApplication()).open();
        // Clearing first makes tun1 the only stored tunnel the service will start.
        helper.clearTunnels();
        helper.addTunnel("tun1", localPort, "127.0.0.1", remotePort, "", "");
        helper.close();
        // With a null handler the result is delivered directly on the sending thread, which is why
        // a thread-safe queue collects the codes.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };
        // The receiver travels in the "receiver" extra; startCommand(0, 1) passes no flags and
        // start id 1.
        return Robolectric.buildService(SSLDroid.class, new Intent().putExtra("receiver", receiver)).create().startCommand(0, 1);
    }

    /** An SSL server that echoes what it reads, with the key pair shipped as test data. */
    private static SSLServerSocket echoServer() throws Exception {
        // The password must be the one server.p12 was written with, both to open the store and to
        // unlock the key.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = SSLDroidTest.class.getResourceAsStream("/server.p12")) {
            keys.load(in, "secret12".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret12".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents its certificate, and trust and randomness
        // use the defaults.
        context.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Accepts a single connection and echoes each chunk as soon as it is read; closing the
        // server at the end of the test makes accept or read throw, which ends the thread.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (Exception e) {
                // the test's end
            }
        }).start();
        return server;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void bytesToTheLocalPortComeBackThroughTheSslServer() throws Exception {
        try (SSLServerSocket server = echoServer()) {
            int localPort = freePort();
            ServiceController<SSLDroid> service = startWithTunnel(localPort, server.getLocalPort());
            // Code 0 means the tunnel started; connecting before it arrives could be refused.
            assertEquals(0, (int) results.take());
            try (Socket local = new Socket("127.0.0.1", localPort)) {
                local.getOutputStream().write("hello tunnel".getBytes("UTF-8"));
                // 12 is the UTF-8 byte length of "hello tunnel".
                byte[] echoed = new byte[12];
                // A read can return fewer bytes than asked for, so the offset grows until all 12
                // have arrived.
                for (int read = 0; read < echoed.length; ) {
                    read += local.getInputStream().read(echoed, read, echoed.length - read);
                }
                assertEquals("hello tunnel", new String(echoed, "UTF-8"));
            }
            // Destroying the service stops the tunnel and frees its local port.
            service.destroy();
        }
    }

    @Test
    public void aTakenLocalPortIsReported() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            startWithTunnel(taken.getLocalPort(), freePort());
            assertNotEquals(0, (int) results.take());
        }
    }
}
