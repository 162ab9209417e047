/* Stand-in for the host's SimpleInstantInteraction (stubs/, not the real server): an interaction that acts once, at once. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public abstract class SimpleInstantInteraction extends Interaction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.abstractBuilder(SimpleInstantInteraction.class).build();

    @Override
    public final void run(InteractionContext context) {
        firstRun(context);
    }

    protected abstract void firstRun(InteractionContext context);
}
