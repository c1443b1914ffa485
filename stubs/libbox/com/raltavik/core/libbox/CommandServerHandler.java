// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** What the core asks of the app that runs it. */
public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);
}
