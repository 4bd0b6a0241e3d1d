/*
 * Collects ServerInfo entries that share one country code. The copy constructor builds a new list,
 * so adding to a copy leaves the original unchanged, while the ServerInfo objects themselves are
 * shared.
 */
package com.norrazo.utils;

import java.util.ArrayList;

public class ServerGroup {

    private ArrayList<ServerInfo> servers;
    private String countryCode;

    public ServerGroup(String countryCode) {
        servers = new ArrayList<ServerInfo>();
        this.countryCode = countryCode;
    }

    public ServerGroup(ServerGroup other) {
        servers = new ArrayList<ServerInfo>();
        servers.addAll(other.servers);
        this.countryCode = other.countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getServerCount() {
        return servers.size();
    }

    /**
     * Adds the server only if it belongs to this group's country.
     */
    public boolean addServer(ServerInfo server) {
        // Both codes are lower-cased before comparing, so a server with "DE" joins a group created
        // with "de"; a null code on either side throws.
        if (!server.getLocation().getCountryCode().toLowerCase().equals(countryCode.toLowerCase())) {
            return false;
        }
        return servers.add(server);
    }

}
