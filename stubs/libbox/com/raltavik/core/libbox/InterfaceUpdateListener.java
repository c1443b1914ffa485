// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** Told by the platform which network is the default one (empty name and index -1: none). */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
