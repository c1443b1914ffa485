// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** One network of the device, as the platform reports it to the core. */
public class NetworkInterface {
    private int index;
    private String name;
    private int type;
    private int mtu;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private StringIterator gateway;
    private boolean metered;
    private int flags;

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public void setType(int value) {
        type = value;
    }

    public void setMTU(int value) {
        mtu = value;
    }

    public void setAddresses(StringIterator value) {
        addresses = value;
    }

    public void setDNSServer(StringIterator value) {
        dnsServer = value;
    }

    public void setGateway(StringIterator value) {
        gateway = value;
    }

    public void setMetered(boolean value) {
        metered = value;
    }

    public void setFlags(int value) {
        flags = value;
    }
}
