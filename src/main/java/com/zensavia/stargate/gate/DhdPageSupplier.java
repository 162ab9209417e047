/*
 * Supplies the DHD page when a player uses a DHD block. It first looks for a registered DHD at the
 * targeted block. If none exists, it registers one through DhdRegistry.add, which links it to the
 * nearest gate in the configured radius that has no DHD. If the DHD found has an empty gate name,
 * it tries linkToNearestFreeGate. Each failure warns the player and returns null, so no page
 * opens; on success a GateListPage is built for the linked gate's name.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zensavia.stargate.StargatePlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Opens the gate picker when using a DHD block; registers and links the DHD on first use. */
public class DhdPageSupplier implements OpenCustomUIInteraction.CustomPageSupplier {

    public static final String PAGE_ID = "StargateDhd";

    @Nullable
    @Override
    public CustomUIPage tryCreate(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> components,
                                  @Nonnull PlayerRef playerRef, @Nonnull InteractionContext context) {
        BlockPosition block = context.getTargetBlock();
        if (block == null) {
            // Without a target block there is no position to match a DHD against, so nothing
            // opens.
            return null;
        }

        World world = ref.getStore().getExternalData().getWorld();
        // Same center formula as DhdPlaceSystem and DhdBreakSystem, so a record made by any of
        // them is matched here.
        Vector3d center = new Vector3d(block.x + 0.5, block.y, block.z + 0.5);

        Dhd linked = null;
        for (Dhd d : StargatePlugin.getDhds().all()) {
            if (d.getTransform() != null && d.getWorld().equals(world.getName())
                    && d.getTransform().getPosition().distance(center) < 0.9) {
                linked = d;
                break;
            }
        }

        // A DHD block with no record is registered on first use, with a fixed zero rotation.
        if (linked == null) {
            double radius = StargatePlugin.settings().getDhdLinkRadius();
            DhdRegistry.AddOutcome outcome = StargatePlugin.getDhds()
                    .add(world.getName(), new Transform(center, new Rotation3f(0f, 0f, 0f)), radius);

            // Only OK assigns linked; both failure cases return, so after the switch linked is
            // non-null.
            switch (outcome.result()) {
                case OK -> {
                    linked = outcome.dhd();
                    Notify.success(playerRef, "dhd_linked", "gate", linked.getGateName());
                }
                case NO_GATE_IN_RANGE -> {
                    // The radius is cast to int for the message, so 12.7 is shown as 12.
                    Notify.warn(playerRef, "dhd_no_gate", "radius", (int) radius);
                    return null;
                }
                case GATE_ALREADY_LINKED -> {
                    Notify.warn(playerRef, "dhd_gates_taken");
                    return null;
                }
            }
        }

        // Out-of-sync link: try to pair with the nearest free gate instead of just refusing.
        if (linked.getGateName().isEmpty()) {
            double radius = StargatePlugin.settings().getDhdLinkRadius();
            // Returns null when no gate is in range or every gate in range already has a DHD. On
            // success the DHD's gate name is already set and saved, so the page below reads it.
            Gate gate = StargatePlugin.getDhds().linkToNearestFreeGate(linked, radius);
            if (gate == null) {
                Notify.warn(playerRef, "dhd_orphan", "radius", (int) radius);
                return null;
            }
            Notify.success(playerRef, "dhd_linked", "gate", gate.getName());
        }

        // In every path that reaches here the gate name is non-empty.
        return new GateListPage(playerRef, linked.getGateName());
    }
}
