// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The TUN that the core asks the platform to open, read from the config's tun inbound. */
public class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4 = new ArrayList<>();
    private final List<RoutePrefix> inet6 = new ArrayList<>();
    private final List<RoutePrefix> inet4Routes = new ArrayList<>();
    private final List<RoutePrefix> inet6Routes = new ArrayList<>();

    TunOptions(JSONObject tun) {
        mtu = tun.optInt("mtu");
        autoRoute = tun.optBoolean("auto_route");
        split(tun.optJSONArray("address"), inet4, inet6);
        split(tun.optJSONArray("route_address"), inet4Routes, inet6Routes);
    }

    private static void split(JSONArray cidrs, List<RoutePrefix> v4, List<RoutePrefix> v6) {
        if (cidrs == null) return;
        for (int i = 0; i < cidrs.length(); i++) {
            RoutePrefix prefix = new RoutePrefix(cidrs.optString(i));
            (prefix.address().contains(":") ? v6 : v4).add(prefix);
        }
    }

    private static RoutePrefixIterator iterate(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public RoutePrefix next() {
                return it.next();
            }
        };
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return iterate(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return iterate(inet6);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return iterate(inet4Routes);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return iterate(inet6Routes);
    }

    /** DNS is hijacked inside the tunnel, so the TUN announces none of its own. */
    public StringIterator getDNSServerAddress() {
        return new StringIterator() {
            public boolean hasNext() {
                return false;
            }

            public String next() {
                throw new java.util.NoSuchElementException();
            }
        };
    }

    @Override
    public String toString() {
        return "mtu=" + mtu + " inet4=" + inet4.size() + " inet6=" + inet6.size() + " auto_route=" + autoRoute;
    }
}
