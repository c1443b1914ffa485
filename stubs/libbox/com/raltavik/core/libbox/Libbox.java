// Stand-in for the VPN core library (libbox, a native core that no registry serves): see stubs/README.md.
package com.raltavik.core.libbox;

import java.io.File;

public final class Libbox {
    static SetupOptions options;

    private Libbox() {
    }

    /** Prepares the core's folders; a folder that cannot be made is an error. */
    public static void setup(SetupOptions setup) throws Exception {
        for (String path : new String[] {setup.basePath, setup.workingPath, setup.tempPath}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("setup: cannot create " + path);
        }
        options = setup;
    }
}
