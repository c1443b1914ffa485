/*
 * Replaces the per-interface byte counters of TrafficStats with two static values that tests set
 * directly, so every interface name reads the same numbers. The values are static and stay set
 * until a test assigns them again.
 */
package com.raltavik.vpn;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/** The device's per-interface counters, which Robolectric lacks. */
@Implements(TrafficStats.class)
public class ShadowIfaceTrafficStats extends ShadowTrafficStats {
    /**
     * Received bytes reported for any interface, and tx below for sent bytes.
     */
    public static long rx;
    public static long tx;

    @Implementation
    protected static long getRxBytes(String iface) {
        return rx;
    }

    @Implementation
    protected static long getTxBytes(String iface) {
        return tx;
    }
}
