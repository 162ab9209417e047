/*
 * Supplies world-map markers for gates. Each update emits one upright marker, labelled with the
 * gate's name, for every registered gate that has a transform and whose world name equals the
 * given world's name. It emits nothing when map markers are turned off in settings.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;
import com.zensavia.stargate.StargatePlugin;

import javax.annotation.Nonnull;

/**
 * Adds a world-map marker for every gate in the player's current world.
 */
public class GateMarkerProvider implements WorldMapManager.MarkerProvider {

    /**
     * A single shared instance; the provider keeps no state of its own.
     */
    public static final GateMarkerProvider INSTANCE = new GateMarkerProvider();

    /** Map marker icon. */
    private static final String ICON = "Stargate.png";

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        if (!StargatePlugin.settings().isMapMarkersEnabled()) return;
        StargateRegistry registry = StargatePlugin.getRegistry();
        // A null registry yields no markers instead of an exception.
        if (registry == null) return;

        for (Gate gate : registry.all()) {
            // Gates without a transform are skipped before getPosition is called. The world match
            // is case-sensitive by name.
            if (gate.getTransform() == null || !gate.getWorld().equals(world.getName())) continue;
            // Zero rotation keeps the map icon upright.
            Transform upright = new Transform(gate.getTransform().getPosition(), new Rotation3f(0, 0, 0));
            // The marker id is "Stargate-" plus the gate name, so ids stay distinct as long as
            // gate names do.
            MapMarker marker = new MapMarkerBuilder("Stargate-" + gate.getName(), ICON, upright)
                    .withCustomName(gate.getName())
                    .build();
            collector.add(marker);
        }
    }
}
