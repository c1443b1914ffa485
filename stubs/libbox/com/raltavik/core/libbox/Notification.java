// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** Passed through by the platform, unused by the stand-in. */
public interface Notification {
}
