// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** An address with its prefix length, parsed from "address/prefix". */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        if (slash < 0) throw new IllegalArgumentException("bad prefix: " + cidr);
        address = cidr.substring(0, slash);
        prefix = Integer.parseInt(cidr.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
