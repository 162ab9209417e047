/*
 * Carries boats and minecarts, with their riders, through a gate by overriding the hooks of
 * GatePassageSystem. The query selects vehicles, and fadeViewers picks out the player riders.
 * adjustExit moves a minecart's arrival onto the nearest rail. beforeTeleport detaches the riders,
 * then schedules their own teleport and a later remount on the world. Each rider's mount is
 * captured in a Rider record so it can be rebuilt exactly, and the two scheduled tasks rely on the
 * teleport delay being shorter than the remount delay.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.builtin.mounts.vehicle.BoatComponent;
import com.hypixel.hytale.builtin.mounts.vehicle.MinecartComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.protocol.RailConfig;
import com.hypixel.hytale.protocol.RailPoint;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Fait passer un véhicule (bateau ou wagonnet) par une porte (voir {@link GatePassageSystem}).
 * Les passagers sont démontés au départ, téléportés au point de sortie, puis remontés sur le
 * véhicule après un court délai.
 *
 * <p>Pour un <em>wagonnet</em>, la position d'arrivée est recalée sur le rail le plus proche du
 * point de sortie, à la hauteur relative qu'il avait par rapport au rail de départ. Les autres
 * véhicules (bateaux…) restent au point de sortie brut.
 */
public class GateVehiclePassageSystem extends GatePassageSystem {

    /** Délais (ms) avant la téléportation des passagers et avant leur remonture ;
     *  {@code TELEPORT_DELAY_MILLIS < REMOUNT_DELAY_MILLIS}, pour que le passager soit déjà
     *  téléporté au moment d'être remonté. */
    private static final long REMOUNT_DELAY_MILLIS = 300L;
    private static final long TELEPORT_DELAY_MILLIS = 100L;

    /** Rayon de recherche du rail, en blocs (XZ) et en hauteur autour du point de sortie, pour un
     *  wagonnet. */
    private static final int RAIL_SEARCH_RADIUS = 3;
    /**
     * With radius 3 and height 2 the exit search scans 7 × 7 × 5 = 245 blocks; the departure
     * search in adjustExit uses radius 1, which is 3 × 3 × 5 = 45 blocks.
     */
    private static final int RAIL_SEARCH_HEIGHT = 2;

    @Override
    protected boolean isPlayerSystem() {
        return false;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // Either component is enough, so any entity carrying BoatComponent or MinecartComponent is
        // handled by this system.
        return Query.or(BoatComponent.getComponentType(), MinecartComponent.getComponentType());
    }

    /** Vrai si le véhicule est un wagonnet (ancré au rail), faux pour tout autre véhicule (bateau…). */
    private static boolean isMinecart(Store<EntityStore> store, Ref<EntityStore> ref) {
        // Used both to restrict rail snapping to minecarts and to label log lines; anything
        // without MinecartComponent is logged as a boat.
        return store.getComponent(ref, MinecartComponent.getComponentType()) != null;
    }

    @Override
    protected List<Ref<EntityStore>> fadeViewers(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A vehicle without MountedByComponent has no riders, so nobody is returned.
        MountedByComponent by = store.getComponent(ref, MountedByComponent.getComponentType());
        if (by == null) {
            return List.of();
        }

        List<Ref<EntityStore>> viewers = new ArrayList<Ref<EntityStore>>();
        for (Ref<EntityStore> r : by.getPassengers()) {
            // Each passenger is checked in its own store; invalid refs and non-player riders are
            // skipped, so only players end up in the list.
            if (r.isValid() && r.getStore().getComponent(r, Player.getComponentType()) != null) {
                viewers.add(r);
            }
        }

        return viewers;
    }

    /**
     * Recale une arrivée de wagonnet sur le rail le plus proche du point de sortie, en
     * conservant la hauteur relative (rail de départ → position) du wagonnet au départ.
     * Sans effet hors wagonnet, entre deux mondes différents ou si aucun rail proche.
     */
    @Override
    protected Transform adjustExit(@Nonnull World originWorld, @Nonnull World destWorld, @Nonnull Ref<EntityStore> ref, @Nonnull Transform exit) {
        Store<EntityStore> store = ref.getStore();
        // Rail snapping only applies to a minecart staying in the same world; boats and
        // cross-world trips keep the raw exit untouched.
        if (!isMinecart(store, ref) || originWorld != destWorld) {
            return exit;
        }

        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            // A missing transform leaves offsetY at 0, so the cart lands exactly on the rail
            // point.
            Vector3d here = tc != null ? tc.getPosition() : null;
            double offsetY = 0;
            if (here != null) {
                // The departure rail is looked up tightly around the cart's current position to
                // measure how far above the rail it rides; for example, a cart at y 64.3 over a
                // rail point at y 64.0 gives offsetY 0.3.
                RailHit start = nearestRail(originWorld, here, 1, RAIL_SEARCH_HEIGHT);
                if (start != null) {
                    offsetY = here.y - start.y();
                }
            }

            // The wider search around the exit picks the landing rail; continuing the example, a
            // rail point at y 70.0 gives an arrival height of 70.3, with x and z taken straight
            // from the rail point.
            RailHit hit = nearestRail(destWorld, exit.getPosition(), RAIL_SEARCH_RADIUS, RAIL_SEARCH_HEIGHT);
            if (hit == null) {
                return exit;
            }

            destWorld.getLogger().at(Level.INFO).log("[Stargate] Minecart rail found at the exit (%.2f, %.2f, %.2f)", hit.x(), hit.y(), hit.z());
            // Only the position changes; the exit rotation is kept as provided.
            return new Transform(new Vector3d(hit.x(), hit.y() + offsetY, hit.z()), exit.getRotation());
        } catch (Throwable t) {
            destWorld.getLogger().at(Level.WARNING).log("[Stargate] Minecart rail search failed: %s", t.toString());
            return exit;
        }
    }

    /**
     * World coordinates of one rail point, as produced by nearestRail.
     */
    private record RailHit(double x, double y, double z) {}

    /**
     * Cherche autour de {@code pos} le point de rail le plus proche, d'après les points du
     * {@link RailConfig} de chaque bloc. null si aucun rail dans le rayon.
     */
    @Nullable
    private static RailHit nearestRail(World world, Vector3d pos, int radius, int height) {
        ChunkStore cs = world.getChunkStore();
        // Flooring gives the containing block even for negative coordinates: x -0.5 gives block
        // -1, where a plain cast would give 0.
        int bx = (int) Math.floor(pos.x);
        int by = (int) Math.floor(pos.y);
        int bz = (int) Math.floor(pos.z);

        RailHit best = null;
        double bestD = Double.MAX_VALUE;
        // Scans a (2·radius+1) × (2·radius+1) square in x/z with 2·height+1 layers in y, centred
        // on that block. Sections that are missing or invalid, blocks without a type and blocks
        // without rail points are skipped.
        for (int x = bx - radius; x <= bx + radius; x++) {
            for (int z = bz - radius; z <= bz + radius; z++) {
                for (int y = by - height; y <= by + height; y++) {
                    Ref<ChunkStore> sr = cs.getChunkSectionReferenceAtBlock(x, y, z);
                    if (sr == null || !sr.isValid()) {
                        continue;
                    }

                    BlockSection sec = cs.getStore().getComponent(sr, BlockSection.getComponentType());
                    if (sec == null) {
                        continue;
                    }

                    BlockType bt = BlockType.getAssetMap().getAsset(sec.get(x, y, z));
                    if (bt == null) {
                        continue;
                    }

                    // Rail geometry depends on the block's rotation, so the config is fetched for
                    // this block's rotation index.
                    RailConfig rc = bt.getRailConfig(sec.getRotationIndex(x, y, z));
                    if (rc == null || rc.points == null) {
                        continue;
                    }

                    for (RailPoint p : rc.points) {
                        // Each rail point is an offset inside the block and is added to the
                        // block's integer coordinates to get a world position.
                        double wx = x + p.point.x();
                        double wy = y + p.point.y();
                        double wz = z + p.point.z();
                        double dx = wx - pos.x;
                        double dy = wy - pos.y;
                        double dz = wz - pos.z;
                        // Squared distance is enough for comparing and avoids a square root;
                        // because the test is a strict <, the first point met on a tie wins, in x,
                        // then z, then y scan order.
                        double d = dx * dx + dy * dy + dz * dz;
                        if (d < bestD) {
                            bestD = d;
                            best = new RailHit(wx, wy, wz);
                        }
                    }
                }
            }
        }

        return best;
    }

    /** Un passager à remonter : son entité et les paramètres de la remonture à reproduire. */
    private record Rider(Ref<EntityStore> ref, int seat, String anchor, Vector3f offset, MovementControllerType type) {}

    /**
     * Démonte les passagers du véhicule avant sa téléportation (en retirant leur
     * {@link MountedComponent}), les téléporte au point de sortie après
     * {@code TELEPORT_DELAY_MILLIS}, puis les remonte après {@code REMOUNT_DELAY_MILLIS} avec
     * les paramètres de monture d'origine.
     */
    @Override
    protected void beforeTeleport(@Nonnull World world, @Nonnull Ref<EntityStore> cart, @Nonnull Transform exit) {
        Store<EntityStore> store = cart.getStore();
        MountedByComponent by = store.getComponent(cart, MountedByComponent.getComponentType());
        // With no passengers there is nothing to detach or remount, and the vehicle travels alone.
        if (by == null || by.getPassengers().isEmpty()) {
            return;
        }

        final List<Rider> riders = new ArrayList<Rider>();
        // Iterates over a snapshot of the passenger collection and drops invalid refs.
        for (Ref<EntityStore> r : new ArrayList<Ref<EntityStore>>(by.getPassengers())) {
            if (!r.isValid()) {
                continue;
            }

            MountedComponent m = r.getStore().getComponent(r, MountedComponent.getComponentType());
            // The identity comparison keeps only riders whose mount points at this very vehicle
            // ref; the attachment offset is copied so the record holds its own vector for the
            // remount.
            if (m != null && m.getMountedToEntity() == cart) {
                riders.add(new Rider(r, m.getSeatIndex(), m.getAnchorNodeName(), new Vector3f(m.getAttachmentOffset()), m.getMovementControllerType()));
            }
        }

        world.getLogger().at(Level.INFO).log("[Stargate] vehicle (%s) : planned exit at (%.2f, %.2f, %.2f)", isMinecart(store, cart) ? "minecart" : "boat", exit.getPosition().x, exit.getPosition().y, exit.getPosition().z);
        for (Rider rider : riders) {
            // Each rider is added to PENDING, and a separate task removes it again after 2500 ms,
            // long after the 300 ms remount.
            PENDING.add(rider.ref());
            Tasks.schedule(() -> PENDING.remove(rider.ref()), COOLDOWN_MILLIS, TimeUnit.MILLISECONDS);
            // Removing MountedComponent detaches the rider now, before the vehicle itself is
            // teleported.
            rider.ref().getStore().tryRemoveComponent(rider.ref(), MountedComponent.getComponentType());
        }

        // Une fois les passagers détachés, on les téléporte au point de sortie, sans
        // réinitialiser leur vélocité.
        Tasks.afterOn(world, () -> {
            for (Rider passenger : riders) {
                Ref<EntityStore> passengerRef = passenger.ref();
                // A rider that vanished during the 100 ms wait is skipped, but it is still logged
                // with its validity flag.
                if (passengerRef.isValid()) {
                    // The teleport is queued by putting a Teleport component on the rider, built
                    // from world and the same exit transform for every rider.
                    passengerRef.getStore().putComponent(passengerRef, Teleport.getComponentType(), Teleport.createForPlayer(world, exit).withoutVelocityReset());
                }

                world.getLogger().at(Level.INFO).log("[Stargate] Vehicle: passenger teleported to (%.2f, %.2f, %.2f), passenger valid=%s, vehicle valid=%s", exit.getPosition().x, exit.getPosition().y, exit.getPosition().z, passengerRef.isValid(), cart.isValid());
            }
        }, TELEPORT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        // Runs 300 ms after detachment, which is 200 ms after the riders' teleport was queued;
        // both lambdas capture the same riders list.
        Tasks.afterOn(world, () -> remount(world, cart, riders), REMOUNT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        world.getLogger().at(Level.INFO).log("[Stargate] vehicle : %d passenger(s) dismounted, teleport in %d ms, remount in %d ms", riders.size(), TELEPORT_DELAY_MILLIS, REMOUNT_DELAY_MILLIS);
    }

    /**
     * Remonte sur le véhicule chaque passager encore valide, dans le même store que lui et pas
     * déjà monté, avec ses paramètres de monture d'origine.
     */
    private static void remount(World world, Ref<EntityStore> cart, List<Rider> riders) {
        // If the vehicle ref is no longer valid, nobody is remounted and the riders stay where
        // their teleport left them.
        if (!cart.isValid()) {
            world.getLogger().at(Level.WARNING).log("[Stargate] vehicle: the vehicle no longer exists at the destination, cannot remount");
            return;
        }

        int done = 0;
        for (Rider rider : riders) {
            Ref<EntityStore> r = rider.ref();
            // A rider is skipped if it vanished, is not in the vehicle's store, or already has a
            // MountedComponent, so a rider is never mounted twice.
            if (!r.isValid() || r.getStore() != cart.getStore() || r.getStore().getComponent(r, MountedComponent.getComponentType()) != null) {
                continue;
            }

            // The mount is rebuilt with the seat, anchor node, offset and movement controller
            // captured before departure.
            r.getStore().putComponent(r, MountedComponent.getComponentType(), MountedComponent.forEntity(cart, rider.seat(), rider.anchor(), rider.offset(), rider.type()));
            done++;
        }

        TransformComponent ct = cart.getStore().getComponent(cart, TransformComponent.getComponentType());
        Vector3d cp = ct != null ? ct.getPosition() : null;
        // NaN coordinates in this log mean the vehicle had no TransformComponent.
        world.getLogger().at(Level.INFO).log("[Stargate] vehicle : %d passenger(s) remounted, vehicle at (%.2f, %.2f, %.2f)", done, cp != null ? cp.x : Double.NaN, cp != null ? cp.y : Double.NaN, cp != null ? cp.z : Double.NaN);
    }
}
