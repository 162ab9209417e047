/* Stand-in for the host's JavaPlugin (stubs/, not the real server): the base of a plug-in, with the registries the host gives it. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.registry.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EntityStoreRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EventRegistry;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.standin.Host;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger = new HytaleLogger();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    /** Called by the host after construction. */
    public final void runSetup() {
        setup();
    }

    protected <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        return new Config<>(init.getDataDirectory(), name, codec);
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public <T> CodecMapCodec<T> getCodecRegistry(CodecMapCodec<T> codec) {
        return codec;
    }

    public TaskRegistry getTaskRegistry() {
        return Host.taskRegistry();
    }
}
