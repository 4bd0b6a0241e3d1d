/*
 * Enum of ServerInfo orderings, each a Comparator: by ping, by location text, and by country
 * display name then city. chain combines them so that later orderings break ties left by earlier
 * ones. COUNTRY_SORT orders by the names CountryNames gives in the default locale, not by the
 * codes.
 */
package com.norrazo.utils;

import java.util.Comparator;

public enum VpnServerComparator implements Comparator<ServerInfo> {

    PING_SORT {
        public int compare(ServerInfo o1, ServerInfo o2) {
            return comparePing(o1, o2);
        }

        public int comparePing(ServerInfo a, ServerInfo b) {
            // When one ping is negative and the other positive, the positive one sorts first.
            // Otherwise pings compare in natural order. For example, 3 sorts before -1, while
            // 1 sorts before 3.
            if (b.getPing() < 0 && a.getPing() > 0) {
                return -1;
            }
            if (a.getPing() < 0 && b.getPing() > 0) {
                return 1;
            }
            // A ping of zero takes neither branch above, so -1 sorts before 0.
            return a.getPing().compareTo(b.getPing());
        }
    },
    LOCATION_SORT {
        public int compare(ServerInfo o1, ServerInfo o2) {
            return compareByLocation(o1, o2);
        }

        public int compareByLocation(ServerInfo a, ServerInfo b) {
            // Equal location text falls back to the location name; otherwise the text decides.
            if (a.getLocation().toString().equals(b.getLocation().toString())) {
                return a.getLocation().getName().compareTo(b.getLocation().getName());
            } else {
                return a.getLocation().toString().compareTo(b.getLocation().toString());
            }
        }

    },
    COUNTRY_SORT {
        public int compare(ServerInfo o1, ServerInfo o2) {
            return compareByCountry(o1, o2);
        }

        public int compareByCountry(ServerInfo a, ServerInfo b) {
            // Unrecognised codes all map to "Unknown", so such servers tie on country and are
            // ordered by city and then name.
            String countryA = CountryNames.getInstance().getCountryName(a.getLocation()
                    .getCountryCode());
            String countryB = CountryNames.getInstance().getCountryName(b.getLocation()
                    .getCountryCode());
            if (countryA.equals(countryB)) {
                // The reference check lets two null cities count as equal before equals() is
                // called; a server with no city sorts before the others.
                if (a.getLocation().getCity() == b.getLocation().getCity()
                        || a.getLocation().getCity() != null && a.getLocation().getCity().equals(b.getLocation().getCity())) {
                    return a.getLocation().getName().compareTo(b.getLocation().getName());
                } else if (a.getLocation().getCity() == null || b.getLocation().getCity() == null) {
                    return a.getLocation().getCity() == null ? -1 : 1;
                } else {
                    return a.getLocation().getCity().compareTo(b.getLocation().getCity());
                }
            }
            return countryA.compareTo(countryB);
        }
    };

    /**
     * The result is 0 only when every given ordering ties, and with no orderings every pair is
     * equal. For example, chain(PING_SORT, LOCATION_SORT) orders by ping and then orders servers
     * with the same ping by location.
     */
    public static Comparator<ServerInfo> chain(final VpnServerComparator... sorts) {
        return new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo o1, ServerInfo o2) {
                return compareServers(o1, o2);
            }

            public int compareServers(ServerInfo a, ServerInfo b) {
                for (VpnServerComparator sort : sorts) {
                    int comparison = sort.compare(a, b);
                    if (comparison != 0) {
                        return comparison;
                    }
                }
                return 0;
            }
        };
    }

}
