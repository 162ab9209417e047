/*
 * The "StargatePassage" interaction bound to Use on the gate block. Using an open gate's block sends
 * the entity through it to the exit point that walking into the passage volume gives, by the
 * passage's own rules (GatePassageSystem.findCrossing and exitTransform): no open connection, the
 * destination side without TwoWayTravel, or a world that may not be crossed means nothing happens.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;
import com.zensavia.stargate.config.StargateConfig;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Custom Interaction type for passing through a gate. */
public class StargatePassageInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<StargatePassageInteraction> CODEC = BuilderCodec.builder(
            StargatePassageInteraction.class, StargatePassageInteraction::new, SimpleInstantInteraction.CODEC).build();

    /** Decides who may cross, so the player rules of the passage apply. */
    private static final GatePassageSystem PASSAGE = new GatePassageSystem();

    @Override
    protected void firstRun(@Nonnull InteractionContext context) {
        BlockPosition block = context.getTargetBlock();
        Ref<EntityStore> ref = context.getEntity();
        if (block == null || ref == null || !ref.isValid()) return;
        World world = ref.getStore().getExternalData().getWorld();
        StargateConfig cfg = StargatePlugin.settings();
        // The used block's bottom centre, where the gate's own position lies.
        GatePassageSystem.Crossing crossing = PASSAGE.findCrossing(world,
                new Vector3d(block.x + 0.5, block.y, block.z + 0.5), cfg);
        if (crossing == null) return;
        Transform exit = GatePassageSystem.exitTransform(crossing.dest(), cfg.getExitDistance());
        ref.getStore().putComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(crossing.destWorld(), exit));
    }
}
