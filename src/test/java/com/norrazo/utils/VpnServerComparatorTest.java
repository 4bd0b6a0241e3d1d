/*
 * Sorts ServerInfo lists with VpnServerComparator chains and compares the resulting names. The
 * server helper fixes the loads at 10.0 and the host at loopback, so only country, city, name and
 * ping vary. Also checks that a server built without load figures reports a maximum load of 0.0,
 * and that a ServerGroup accepts only its own country's servers and can be copied independently.
 */
package com.norrazo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sort orders of the server list, the country groups, and a server's load. */
public class VpnServerComparatorTest {

    private static ServerInfo server(String cc, String city, String name, int ping) {
        LocationLabel location = new LocationLabel(cc, city);
        location.setName(name);
        ServerInfo server = new ServerInfo(name, location, 10.0, 10.0, 10.0, "127.0.0.1");
        server.setPing(ping);
        return server;
    }

    /**
     * Sorts a copy, so the input list, which may be fixed-size, is left alone.
     */
    private static List<String> sorted(List<ServerInfo> servers, VpnServerComparator... sorts) {
        List<ServerInfo> copy = new ArrayList<>(servers);
        // Later comparators in the chain break ties left by earlier ones.
        copy.sort(VpnServerComparator.chain(sorts));
        List<String> names = new ArrayList<>();
        for (ServerInfo s : copy) names.add(s.getLocation().getName());
        return names;
    }

    @Test
    public void pingSortPutsPositiveBeforeNegativeThenTiesBreakByLocation() {
        List<ServerInfo> servers = Arrays.asList(server("ch", "Zurich", "z", 40), server("de", "Berlin", "timeout", -2),
                server("nl", "Amsterdam", "pending", -1), server("fr", "Paris", "p", 5), server("at", "Vienna", "v", 40));
        // Positive pings come first, ascending: p at 5, then v and z at 40, split by city with
        // Vienna before Zurich. The negatives follow, -2 before -1. By location alone the order is
        // by city: Amsterdam, Berlin, Paris, Vienna, Zurich.
        assertEquals(Arrays.asList("p", "v", "z", "timeout", "pending"), sorted(servers, VpnServerComparator.PING_SORT, VpnServerComparator.LOCATION_SORT));
        assertEquals(Arrays.asList("pending", "timeout", "p", "v", "z"), sorted(servers, VpnServerComparator.LOCATION_SORT));
        // An empty chain treats every pair as equal.
        assertEquals(0, VpnServerComparator.chain().compare(servers.get(0), servers.get(1)));
    }

    @Test
    public void countrySortGroupsByCountryNameThenCityThenName() {
        List<ServerInfo> servers = Arrays.asList(server("de", "Munich", "m", 1), server("xx", "Nowhere", "x", 1),
                server("de", "Berlin", "b2", 1), server("de", "Berlin", "b1", 1), server("yy", "Nowhere", "y", 1));
        // The de servers sort together: Berlin before Munich, and b1 before b2 within Berlin.
        assertEquals(Arrays.asList("b1", "b2", "m", "x", "y"), sorted(servers, VpnServerComparator.COUNTRY_SORT));
    }

    /** A server with no city sorts first in its country, and by its country alone by location. */
    @Test
    public void aServerWithNoCitySortsFirst() {
        List<ServerInfo> servers = Arrays.asList(server("de", null, "n", 1), server("de", "Berlin", "b", 1), server("de", null, "m", 1));
        // m and n come before b, ordered by name.
        assertEquals(Arrays.asList("m", "n", "b"), sorted(servers, VpnServerComparator.COUNTRY_SORT));
        assertEquals(Arrays.asList("b", "m", "n"), sorted(servers, VpnServerComparator.LOCATION_SORT));
    }

    /** A server listed without load figures is not full. */
    @Test
    public void aServerWithoutLoadFiguresHasNoLoad() {
        assertEquals(0.0, new ServerInfo("h", new LocationLabel("de", "Berlin")).getMaxLoad(), 0.0);
    }

    @Test
    public void groupRefusesAnotherCountrysServer() {
        ServerGroup group = new ServerGroup("DE");
        assertTrue(group.addServer(server("de", "Berlin", "b", 1)));
        // A group made with "DE" takes a "de" server, so country codes match regardless of case,
        // but it refuses nl and returns false.
        assertFalse(group.addServer(server("nl", "Amsterdam", "a", 1)));
        // The copy gets its own server list: adding to it leaves the original at one.
        ServerGroup copy = new ServerGroup(group);
        copy.addServer(server("de", "Munich", "m", 1));
        assertEquals(1, group.getServerCount());
        assertEquals(2, copy.getServerCount());
    }
}
