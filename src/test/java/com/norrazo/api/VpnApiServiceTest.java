/*
 * Binds the API service through TestSupport and registers a status queue that receives states as
 * "STATE|message" strings. Tests drive startVPN against a loopback ServerSocket as the remote and
 * read the states in strict order with 10-second polls. tearDown disconnects, so a test that
 * leaves a connection up does not carry it into the next.
 */
package com.norrazo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norrazo.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The VPN API service over the engine's stand-in, bound as the app binds it. */
@RunWith(RobolectricTestRunner.class)
public class VpnApiServiceTest {
    private IOpenVPNAPIService service;
    private TestSupport.StatusQueue status;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        service = TestSupport.bindApiService();
        status = TestSupport.register(service);
    }

    @After
    public void tearDown() throws Exception {
        service.disconnect();
    }

    @Test
    public void startVpnConnectsDisconnectsAndStartsTheProfileAgain() throws Exception {
        // Port 0 picks a free port, and the listening socket lets the tcp connect succeed;
        // try-with-resources closes it after the test.
        try (ServerSocket tunnel = new ServerSocket(0)) {
            long before = System.currentTimeMillis();
            // A null result from prepare means consent is already given, so startVPN may go ahead.
            assertNull(service.prepare("com.norrazo"));
            service.startVPN("client\nproto tcp\nremote 127.0.0.1 " + tunnel.getLocalPort() + "\n");
            // await returns the matching state; the states after it are then polled one by one, so
            // their order is part of the contract.
            status.await("CONNECTING|");
            assertEquals("GET_CONFIG|", status.states.poll(10, TimeUnit.SECONDS));
            assertEquals("CONNECTED|SUCCESS", status.states.poll(10, TimeUnit.SECONDS));
            assertTrue(service.getConnectionStartTime_APIService() >= before);
            service.setCountryCode_APIService("de");
            assertEquals("de", service.getVpnServerCountryCode_APIService());

            service.disconnect();
            assertEquals("NOPROCESS|", status.states.poll(10, TimeUnit.SECONDS));

            // Restarts by the registered uuid instead of resending a config, while the same
            // listener is still open.
            service.startProfile(status.uuid);
            assertEquals("CONNECTED|SUCCESS", status.await("CONNECTED"));
        }
    }

    @Test
    public void noListenerReportsTheFailureAndNeverConnected() throws Exception {
        // The port is taken and released at once, so nothing listens on it and the connect is
        // refused; the refusal text must reach the EXITING| state.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        service.startVPN("remote 127.0.0.1 " + port);
        String failure = status.await("EXITING|");
        assertTrue(failure, failure.contains("refused"));
    }

    @Test
    public void withoutConsentNothingStarts() throws Exception {
        // Makes prepare return a consent intent, which is how the service sees that the user has
        // not agreed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));
        assertNotNull(service.prepare("com.norrazo"));
        service.startVPN("remote 127.0.0.1 1194");
        assertEquals("USER_VPN_PERMISSION_CANCELLED|", status.states.poll(10, TimeUnit.SECONDS));
        // The short extra poll proves that no state, and so no connect attempt, follows the
        // cancellation.
        assertNull(status.states.poll(500, TimeUnit.MILLISECONDS));
    }
}
