/* Stand-in for the host's Interaction asset (stubs/, not the real server): what a block does when used; CODEC holds the registered types. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();

    /** Runs the interaction for the entity and block of the context. */
    public abstract void run(InteractionContext context);
}
