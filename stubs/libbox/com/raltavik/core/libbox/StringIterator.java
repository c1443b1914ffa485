// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
