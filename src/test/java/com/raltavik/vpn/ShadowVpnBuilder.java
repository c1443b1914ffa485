/*
 * Shadows VpnService.Builder wherever a test config lists it. Each add call appends its arguments
 * to a static list in call order and returns the real builder, so chained builder calls keep
 * working. establish() hands out a pipe end as the TUN. The lists are static and shared by every
 * builder and test, so reset must run before each test, which TestHost's constructor does.
 */
package com.raltavik.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The device's part of VpnService.Builder, which Robolectric lacks: records the TUN and hands out a pipe. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dns = new ArrayList<>();
    /** Each TUN handed out, oldest first. */
    public static final List<ParcelFileDescriptor> tuns = new ArrayList<>();
    /** Set to false to have establish() refuse, as it does without the VPN permission. */
    public static boolean allowed = true;

    /**
     * The builder being shadowed, returned from each add method so calls can be chained.
     */
    @RealObject VpnService.Builder real;

    public static void reset() {
        addresses.clear();
        routes.clear();
        dns.clear();
        tuns.clear();
        allowed = true;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Returns null when refused, and records no TUN in that case.
        if (!allowed) return null;
        // The read end of a fresh pipe stands for the TUN; tests check fileDescriptor.valid() on
        // it to see whether the service has closed it.
        tuns.add(ParcelFileDescriptor.createPipe()[0]);
        return tuns.get(tuns.size() - 1);
    }
}
