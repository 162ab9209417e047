/* Stand-in for the host's JavaPluginInit (stubs/, not the real server): what the host hands a plug-in it creates. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {
    private final Path dataDirectory;

    public JavaPluginInit(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
