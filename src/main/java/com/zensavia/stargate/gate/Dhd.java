/*
 * Holds one DHD record: its id, world name, linked gate name and an optional transform, and
 * converts it to and from BSON. The builder codec reads and writes the three string fields. The
 * function-codec wrapper then decodes the transform from the same document, and on encode merges
 * the transform's keys into it, so position data sits at the top level beside Id, World and Gate
 * rather than nested. DhdRegistry creates, links and persists these objects; the setter changes
 * memory only.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.function.BsonFunctionCodec;
import com.hypixel.hytale.math.vector.Transform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A deployed DHD block: saved in {@code dhds.json} with its world and position.
 * Opening it dials the Stargate it is linked to; one Stargate gets one DHD.
 */
public class Dhd {

    public static final Codec<Dhd> CODEC = new BsonFunctionCodec<>(
            BuilderCodec.builder(Dhd.class, Dhd::new)
                    .addField(new KeyedCodec<>("Id", Codec.STRING), (d, v) -> d.id = v, d -> d.id)
                    .addField(new KeyedCodec<>("World", Codec.STRING), (d, v) -> d.world = v, d -> d.world)
                    .addField(new KeyedCodec<>("Gate", Codec.STRING), (d, v) -> d.gateName = v, d -> d.gateName)
                    .build(),
            (dhd, bson) -> {
                dhd.transform = Transform.PARTIAL_TELEPORT_CODEC.decode(bson);
                return dhd;
            },
            (bson, dhd) -> {
                var encoded = Transform.PARTIAL_TELEPORT_CODEC.encode(dhd.transform);
                bson.asDocument().putAll(encoded.asDocument());
                return bson;
            });

    /**
     * Used by DhdRegistry to read and write the whole "Dhds" array in one pass.
     */
    public static final ArrayCodec<Dhd> ARRAY_CODEC = new ArrayCodec<>(Dhd.CODEC, Dhd[]::new);

    private String id;
    private String world;
    /**
     * Starts empty so a fresh instance counts as unlinked; getGateName also maps null to empty,
     * which every caller's isEmpty check relies on.
     */
    private String gateName = "";
    @Nullable
    private Transform transform;

    /**
     * Needed by the builder codec, which creates an empty instance and then fills each field
     * through its setter lambda.
     */
    public Dhd() {
    }

    public Dhd(@Nonnull String id, @Nonnull String world, @Nonnull String gateName, @Nonnull Transform transform) {
        this.id = id;
        this.world = world;
        this.gateName = gateName;
        this.transform = transform;
    }

    public String getId() {
        return id;
    }

    public String getWorld() {
        return world;
    }

    /** Empty while the links are out of sync or not yet established; never null. */
    public String getGateName() {
        return gateName == null ? "" : gateName;
    }

    /** Re-links this DHD to a gate by name. Does not persist: call DhdRegistry.save() when done. */
    public void setGateName(@Nonnull String gateName) {
        this.gateName = gateName;
    }

    /**
     * Null when no transform was set; the registry and the block systems skip such DHDs in every
     * distance check.
     */
    @Nullable
    public Transform getTransform() {
        return transform;
    }
}
