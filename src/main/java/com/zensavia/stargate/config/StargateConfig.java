/*
 * Holds the stargate mod's persisted settings, with defaults in the field initializers and numeric
 * limits enforced by sanitize. CODEC maps each stored key to one field through a setter lambda for
 * decoding and a getter lambda for encoding. Decoded values are stored as given, so sanitize
 * should run after loading, before the public getters are trusted to stay within the documented
 * ranges. The two enum settings are kept as raw strings. getEditMode and getHudVisibility parse
 * them leniently on every read, and sanitize also rewrites them into canonical upper-case form.
 */
package com.zensavia.stargate.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.function.consumer.TriConsumer;

import java.util.Locale;

/**
 * Persisted, hand-editable mod settings, serialized through {@link #CODEC}.
 *
 * <p>One key per setting. Each key is declared explicitly in the codec.
 */
public class StargateConfig {

    /**
     * Editing permissions for non-admin players, stored as a string in {@link #playerEditMode}.
     */
    public enum EditMode {
        NONE,
        /** Default. */
        OWN,
        ALL
    }

    /**
     * Who gets the Travelling HUD, stored as a string in {@link #hudVisibility}.
     */
    public enum HudVisibility {
        NONE,
        INITIATOR,
        /** Default; uses {@link #getHudNearbyRadius()}. */
        NEARBY
    }

    /**
     * Each append pairs a key name and a value codec with a setter taking the instance, the
     * decoded value and ExtraInfo, plus a getter returning the field. PlayerEditMode and
     * HudVisibility use Codec.STRING rather than an enum codec, so any text decodes into the field
     * and is corrected later by sanitize or by the parsing getters. Adding a setting means adding
     * a field, an append entry here, and a clamp in sanitize if it has a range.
     */
    public static final BuilderCodec<StargateConfig> CODEC = BuilderCodec.builder(StargateConfig.class, StargateConfig::new)
            .append(new KeyedCodec<>("ConnectionDurationSeconds", Codec.INTEGER),
                    (StargateConfig c, Integer v, ExtraInfo i) -> c.connectionDurationSeconds = v, (c, i) -> c.connectionDurationSeconds).add()
            .append(new KeyedCodec<>("DhdLinkRadius", Codec.INTEGER),
                    (StargateConfig c, Integer v, ExtraInfo i) -> c.dhdLinkRadius = v, (c, i) -> c.dhdLinkRadius).add()
            .append(new KeyedCodec<>("MinGateDistance", Codec.INTEGER),
                    (StargateConfig c, Integer v, ExtraInfo i) -> c.minGateDistance = v, (c, i) -> c.minGateDistance).add()
            .append(new KeyedCodec<>("OneGatePerChunk", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.oneGatePerChunk = v, (c, i) -> c.oneGatePerChunk).add()
            .append(new KeyedCodec<>("MaxGatesPerPlayer", Codec.INTEGER),
                    (StargateConfig c, Integer v, ExtraInfo i) -> c.maxGatesPerPlayer = v, (c, i) -> c.maxGatesPerPlayer).add()
            .append(new KeyedCodec<>("PlayerEditMode", Codec.STRING),
                    (StargateConfig c, String v, ExtraInfo i) -> c.playerEditMode = v, (c, i) -> c.playerEditMode).add()
            .append(new KeyedCodec<>("AllowCrossWorldTravel", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.allowCrossWorldTravel = v, (c, i) -> c.allowCrossWorldTravel).add()
            .append(new KeyedCodec<>("TwoWayTravel", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.twoWayTravel = v, (c, i) -> c.twoWayTravel).add()
            .append(new KeyedCodec<>("TravelFadeEnabled", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.travelFadeEnabled = v, (c, i) -> c.travelFadeEnabled).add()
            .append(new KeyedCodec<>("TravelFadeLeadMillis", Codec.INTEGER),
                    (StargateConfig c, Integer v, ExtraInfo i) -> c.travelFadeLeadMillis = v, (c, i) -> c.travelFadeLeadMillis).add()
            .append(new KeyedCodec<>("ExitDistance", Codec.DOUBLE),
                    (StargateConfig c, Double v, ExtraInfo i) -> c.exitDistance = v, (c, i) -> c.exitDistance).add()
            .append(new KeyedCodec<>("SoundsEnabled", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.soundsEnabled = v, (c, i) -> c.soundsEnabled).add()
            .append(new KeyedCodec<>("NotificationsEnabled", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.notificationsEnabled = v, (c, i) -> c.notificationsEnabled).add()
            .append(new KeyedCodec<>("HudVisibility", Codec.STRING),
                    (StargateConfig c, String v, ExtraInfo i) -> c.hudVisibility = v, (c, i) -> c.hudVisibility).add()
            .append(new KeyedCodec<>("HudNearbyRadius", Codec.INTEGER),
                    (StargateConfig c, Integer v, ExtraInfo i) -> c.hudNearbyRadius = v, (c, i) -> c.hudNearbyRadius).add()
            .append(new KeyedCodec<>("MapMarkersEnabled", Codec.BOOLEAN),
                    (StargateConfig c, Boolean v, ExtraInfo i) -> c.mapMarkersEnabled = v, (c, i) -> c.mapMarkersEnabled).add()
            .build();

    /**
     * How long a gate stays connected, in seconds. Default 38, clamped to
     * {@code [5, 3600]} by {@link #sanitize()}.
     */
    private int connectionDurationSeconds = 38;

    /**
     * DHD link radius in blocks. Default 10, clamped to {@code [1, 64]} by {@link #sanitize()}.
     */
    private int dhdLinkRadius = 10;

    /**
     * Minimum distance in blocks between gates. Default 25, clamped to
     * {@code [1, 1000]} by {@link #sanitize()}.
     */
    private int minGateDistance = 25;

    /**
     * Whether only one gate may exist per chunk. Default true.
     */
    private boolean oneGatePerChunk = true;

    /**
     * Maximum number of stargates a single player can own. Default {@code 0} = unlimited.
     * Clamped to {@code [0, 1000]} by {@link #sanitize()}.
     */
    private int maxGatesPerPlayer = 0;

    /**
     * Non-admin editing permissions — see {@link EditMode}. Default {@link EditMode#OWN}.
     */
    private String playerEditMode = "OWN";
    /**
     * Parsing trims and upper-cases with Locale.ROOT, so " all " yields ALL. An unknown name makes
     * valueOf throw IllegalArgumentException, and a null field throws NullPointerException; both
     * are caught and give OWN. The stored string itself is left unchanged, unlike in sanitize.
     */
    public EditMode getEditMode() {
        try { return EditMode.valueOf(playerEditMode.trim().toUpperCase(Locale.ROOT)); }
        catch (Throwable t) { return EditMode.OWN; }
    }

    /**
     * Whether players may travel to a stargate in a different world. Default {@code true}.
     */
    private boolean allowCrossWorldTravel = true;

    /**
     * Whether dialling a gate also allows travel back. Default {@code false}.
     */
    private boolean twoWayTravel = false;

    /**
     * Whether a full-screen fade plays on travel. Default {@code true}.
     */
    private boolean travelFadeEnabled = true;

    /**
     * Fade lead time in milliseconds. Default 300ms, clamped to {@code [0, 2000]}
     * by {@link #sanitize()}.
     */
    private int travelFadeLeadMillis = 300;

    /**
     * Distance in blocks from the gate at which arriving players are placed. Default
     * {@code 1.0}, clamped to {@code [0.5, 5]} by {@link #sanitize()}.
     */
    private double exitDistance = 1.0;

    /**
     * Master toggle for stargate sounds. Default {@code true}.
     */
    private boolean soundsEnabled = true;

    /**
     * Whether players see stargate-related notifications. Default {@code true}.
     */
    private boolean notificationsEnabled = true;

    /**
     * Whether stargates are shown on the world map. Default {@code true}.
     */
    private boolean mapMarkersEnabled = true;

    /**
     * Who gets the Travelling HUD — see {@link HudVisibility}.
     * Default {@link HudVisibility#NEARBY}.
     */
    private String hudVisibility = "NEARBY";
    /**
     * Works like getEditMode: "initiator" yields INITIATOR, while null or an unrecognised value
     * such as "everyone" falls back to NEARBY without touching the stored string.
     */
    public HudVisibility getHudVisibility() {
        try { return HudVisibility.valueOf(hudVisibility.trim().toUpperCase(Locale.ROOT)); }
        catch (Throwable t) { return HudVisibility.NEARBY; }
    }

    /**
     * Radius in blocks used by {@link HudVisibility#NEARBY}. Default 32, clamped to
     * {@code [1, 256]} by {@link #sanitize()}.
     */
    private int hudNearbyRadius = 32;

    /** Returns how long (in seconds) a gate stays connected. */
    public int getConnectionDurationSeconds() { return connectionDurationSeconds; }
    /** DHD link radius in blocks — see {@link #dhdLinkRadius}. */
    public int getDhdLinkRadius() { return dhdLinkRadius; }
    /** Minimum spacing (blocks) between gates — see {@link #minGateDistance}. */
    public int getMinGateDistance() { return minGateDistance; }
    /** One-gate-per-chunk limit — see {@link #oneGatePerChunk}. */
    public boolean isOneGatePerChunk() { return oneGatePerChunk; }
    /** Per-player gate ownership limit — see {@link #maxGatesPerPlayer}. {@code 0} = unlimited. */
    public int getMaxGatesPerPlayer() { return maxGatesPerPlayer; }
    /** Whether cross-world travel is allowed — see {@link #allowCrossWorldTravel}. */
    public boolean isAllowCrossWorldTravel() { return allowCrossWorldTravel; }
    /** Whether two-way travel is enabled — see {@link #twoWayTravel}. */
    public boolean isTwoWayTravel() { return twoWayTravel; }
    /** Whether the travel fade plays — see {@link #travelFadeEnabled}. */
    public boolean isTravelFadeEnabled() { return travelFadeEnabled; }
    /** Fade lead time in milliseconds — see {@link #travelFadeLeadMillis}. */
    public int getTravelFadeLeadMillis() { return travelFadeLeadMillis; }
    /** Distance in blocks from the gate at which players arrive — see {@link #exitDistance}. */
    public double getExitDistance() { return exitDistance; }
    /** Whether stargate sounds play — see {@link #soundsEnabled}. */
    public boolean isSoundsEnabled() { return soundsEnabled; }
    /** Whether stargate notifications are shown — see {@link #notificationsEnabled}. */
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
    /** Whether stargates show on the world map — see {@link #mapMarkersEnabled}. */
    public boolean isMapMarkersEnabled() { return mapMarkersEnabled; }
    /** Radius in blocks for the NEARBY HUD visibility mode — see {@link #hudNearbyRadius}. */
    public int getHudNearbyRadius() { return hudNearbyRadius; }

    /**
     * Clamps every value into a sane range, silently correcting bad values rather
     * than rejecting them.
     *
     * @return how many fields were corrected (0 if everything was already in range)
     */
    public int sanitize() {
        // Counts only fields whose value was replaced. Enum strings that were valid apart from
        // case or surrounding spaces are rewritten but not counted.
        int fixed = 0;
        // For example, a stored 2 clamps to 5 and adds one to fixed, while the default 38 passes
        // through unchanged and is not counted.
        int v = clamp(connectionDurationSeconds, 5, 3600);
        if (v != connectionDurationSeconds) { connectionDurationSeconds = v; fixed++; }
        // 100 becomes 64 and 0 becomes 1.
        v = clamp(dhdLinkRadius, 1, 64);
        if (v != dhdLinkRadius) { dhdLinkRadius = v; fixed++; }
        // The lower bound of 1 means a stored 0 or a negative spacing becomes 1 block.
        v = clamp(minGateDistance, 1, 1000);
        if (v != minGateDistance) { minGateDistance = v; fixed++; }
        // The lower bound is 0 rather than 1, so the "unlimited" value survives; a negative entry
        // such as -3 becomes 0 and therefore also means unlimited.
        v = clamp(maxGatesPerPlayer, 0, 1000);
        if (v != maxGatesPerPlayer) { maxGatesPerPlayer = v; fixed++; }
        // 0 is allowed here, so a lead time of zero is kept as is; 5000 becomes 2000.
        v = clamp(travelFadeLeadMillis, 0, 2000);
        if (v != travelFadeLeadMillis) { travelFadeLeadMillis = v; fixed++; }
        // Upper bound 256; a stored 300 becomes 256.
        v = clamp(hudNearbyRadius, 1, 256);
        if (v != hudNearbyRadius) { hudNearbyRadius = v; fixed++; }
        // Normalise/validate the HUD visibility enum-as-string.
        String hv = hudVisibility == null ? "" : hudVisibility.trim().toUpperCase(Locale.ROOT);
        // A null field becomes the empty string, which matches none of the three names and so is
        // replaced by NEARBY and counted. A value like "nearby " normalises to "NEARBY", passes
        // this check, and is then stored in canonical form by the else branch without being
        // counted.
        if (!hv.equals("NONE") && !hv.equals("INITIATOR") && !hv.equals("NEARBY")) { hudVisibility = "NEARBY"; fixed++; }
        else if (!hv.equals(hudVisibility)) hudVisibility = hv;
        // The NaN check is needed because Math.min and Math.max return NaN for a NaN argument, so
        // clamping alone would keep it. NaN is never equal to itself, so the next line always
        // counts it as a correction. Infinities clamp normally, for example positive infinity to
        // 5.0, and 7.5 becomes 5.0.
        double d = Double.isNaN(exitDistance) ? 1.0 : Math.max(0.5, Math.min(5.0, exitDistance));
        if (d != exitDistance) { exitDistance = d; fixed++; }
        // Normalise/validate the edit mode enum-as-string; an unrecognised value is
        // replaced with OWN in the stored value too.
        String mode = playerEditMode == null ? "" : playerEditMode.trim().toUpperCase(Locale.ROOT);
        // Same pattern as the HUD string: null or an unknown value such as "admin" is replaced by
        // OWN and counted, while " own" is rewritten to "OWN" uncounted. Afterwards the stored
        // string always names an EditMode constant.
        if (!mode.equals("NONE") && !mode.equals("OWN") && !mode.equals("ALL")) { playerEditMode = "OWN"; fixed++; }
        else if (!mode.equals(playerEditMode)) playerEditMode = mode;
        // A caller can use a non-zero result to tell that the loaded settings held out-of-range or
        // unrecognised values.
        return fixed;
    }

    /**
     * Applies the upper bound first, then the lower one. When value is already within [min, max]
     * it is returned unchanged, which is what lets sanitize detect a correction by comparing
     * against the old value; clamp(70, 1, 64) gives 64.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Being private, the constructor is reachable only from inside this class, so instances come
     * from CODEC's StargateConfig::new factory and always start with the field defaults.
     */
    private StargateConfig() {
        // Constructed by CODEC, which fills in the stored values.
    }
}
