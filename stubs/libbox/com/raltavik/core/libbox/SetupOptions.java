// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

public class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean debug;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setDebug(boolean value) {
        debug = value;
    }
}
