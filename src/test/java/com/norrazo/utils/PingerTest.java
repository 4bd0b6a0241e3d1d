/*
 * Runs Pinger against the machine's own ping command, with loopback answering quickly and the
 * broadcast address returning the -2 code. Also checks that StringCipher.randomizeLastOctet
 * changes only the last octet of an IPv4 address and returns any other text unchanged.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ping latency read from the machine's ping, and the fake address of the connected page. */
public class PingerTest {

    @Test
    public void readsTheAverageOfThePingOutputOrTimesOut() {
        // A real ping of loopback; under 100 ms is a loose bound for that.
        int latency = Pinger.getInstance().pingLatency("127.0.0.1");
        assertTrue("latency " + latency, latency >= 0 && latency < 100);
        assertEquals(Integer.valueOf(-2), Pinger.getInstance().pingLatency("255.255.255.255"));
    }

    @Test
    public void randomizeLastOctetChangesOnlyTheLastOctet() {
        for (int i = 0; i < 20; i++) {
            String ip = StringCipher.randomizeLastOctet("10.1.2.3");
            assertTrue(ip, ip.matches("10\\.1\\.2\\.\\d+"));
            // substring(7) skips the seven characters of "10.1.2.".
            int last = Integer.parseInt(ip.substring(7));
            assertTrue(last >= 1 && last <= 255);
            assertNotEquals(3, last);
        }
        // A host name or a non-numeric last octet comes back unchanged.
        assertEquals("vpn.example", StringCipher.randomizeLastOctet("vpn.example"));
        assertEquals("10.1.2.x", StringCipher.randomizeLastOctet("10.1.2.x"));
    }
}
