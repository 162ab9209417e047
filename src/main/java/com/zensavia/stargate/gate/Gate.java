/*
 * Defines a persisted Stargate record and its ownership rules. CODEC first reads and writes the
 * named string fields through the builder codec, then decodes the transform from the same BSON
 * document or merges the encoded transform's keys into it, so one flat document holds both. The
 * ownership methods share one precedence rule: a non-empty owner UUID decides alone, and the
 * creator name is consulted only when no UUID is stored.
 */
package com.zensavia.stargate.gate;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.function.BsonFunctionCodec;
import com.hypixel.hytale.math.vector.Transform;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single Stargate at a fixed position in a world. Its name, world, creator
 * and owner UUID are stored as named fields; the transform is merged into the
 * same document via {@link Transform#PARTIAL_TELEPORT_CODEC}.
 */
public class Gate {

    /**
     * The wrapped builder codec creates the instance with the no-arg constructor and fills the
     * named fields; the decode function then sets the transform on that same instance, and the
     * encode function copies the transform's keys into the document the builder produced.
     */
    public static final Codec<Gate> CODEC = new BsonFunctionCodec<>(
        BuilderCodec.builder(Gate.class, Gate::new)
            .addField(new KeyedCodec<>("Name", Codec.STRING),
                (g, v) -> g.name = v, g -> g.name)
            .addField(new KeyedCodec<>("World", Codec.STRING),
                (g, v) -> g.world = v, g -> g.world)
            .addField(new KeyedCodec<>("Creator", Codec.STRING),
                (g, v) -> g.creator = v, g -> g.creator)
            .addField(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                (g, v) -> g.ownerUuid = v, g -> g.ownerUuid == null ? "" : g.ownerUuid)
            .build(),
        (g, bson) -> { g.transform = Transform.PARTIAL_TELEPORT_CODEC.decode(bson); return g; },
        (bson, g) -> {
            bson.asDocument().putAll(Transform.PARTIAL_TELEPORT_CODEC.encode(g.transform).asDocument());
            return bson;
        }
    );

    /**
     * Reuses CODEC for each element, so every array entry uses the same flat layout.
     */
    public static final ArrayCodec<Gate> ARRAY_CODEC = new ArrayCodec<>(CODEC, Gate[]::new);

    private String name;
    private String world;
    private String creator;
    /**
     * UUID of the owner, optional. An empty string means no UUID is known and
     * ownership falls back to the textual creator name.
     */
    private String ownerUuid = "";
    @Nullable
    private Transform transform;

    /**
     * Used by CODEC, which assigns the fields after construction; until then name, world and
     * creator are null and transform is unset.
     */
    public Gate() {
    }

    /**
     * Delegates with an empty owner UUID, so ownership checks for such a gate fall back to the
     * creator name.
     */
    public Gate(@Nonnull String name, @Nonnull String world, @Nonnull String creator,
                @Nonnull Transform transform) {
        this(name, world, creator, "", transform);
    }

    public Gate(@Nonnull String name, @Nonnull String world, @Nonnull String creator,
                @Nonnull String ownerUuid, @Nonnull Transform transform) {
        this.name = name;
        this.world = world;
        this.creator = creator;
        this.ownerUuid = ownerUuid;
        this.transform = transform;
    }

    public String getName() {
        return name;
    }

    public void setName(@Nonnull String name) {
        this.name = name;
    }

    public String getWorld() {
        return world;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * Normalises null to an empty string, so callers can test ownership with isEmpty() alone.
     */
    public String getOwnerUuid() {
        return ownerUuid == null ? "" : ownerUuid;
    }

    @Nullable
    public Transform getTransform() {
        return transform;
    }

    // ---- ownership ---------------------------------------------------------

    /**
     * Whether this gate has any known owner - a UUID, or a non-blank creator
     * name other than the placeholder {@code "?"}.
     */
    public boolean hasOwner() {
        if (!getOwnerUuid().isEmpty()) return true;
        // Fallback to the textual creator; the placeholder "?" is not an owner.
        return creator != null && !creator.isBlank() && !"?".equals(creator);
    }

    /**
     * Whether this gate is owned by the given UUID or - only if no owner UUID
     * is stored - by the given name, compared case-insensitively. A
     * {@code null} name never matches the creator.
     */
    public boolean isOwnedBy(@Nonnull UUID uuid, @Nullable String username) {
        if (!getOwnerUuid().isEmpty()) {
            return getOwnerUuid().equalsIgnoreCase(uuid.toString());
        }
        // Example: with no UUID stored and creator "Bob", username "bob" matches and null does
        // not; once a UUID is stored, the username is ignored even if it equals the creator.
        return username != null && creator != null && !creator.isBlank()
            && creator.equalsIgnoreCase(username);
    }

    /**
     * Display name of the owner for listings, an empty string for unowned gates.
     */
    public String ownerDisplay() {
        // Returns the creator even when ownership comes from the UUID; a gate owned only by UUID
        // with a null creator still shows an empty string.
        return hasOwner() && creator != null ? creator : "";
    }
}
