// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

/** Per-start overrides of the setup options; the stand-in has none. */
public class OverrideOptions {
}
