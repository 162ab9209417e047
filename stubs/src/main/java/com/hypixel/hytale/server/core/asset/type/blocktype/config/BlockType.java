/* Stand-in for the host's BlockType asset (stubs/, not the real server): a block kind, its state variants, its rail points and its Use interaction. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.protocol.RailConfig;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import java.util.HashMap;
import java.util.Map;

public class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    private final String id;
    /** State name to variant, shared by the base block and its variants. */
    private final Map<String, BlockType> states;
    private final RailConfig railConfig;
    private final Interaction use;

    public BlockType(String id, RailConfig railConfig, Interaction use) {
        this(id, new HashMap<>(), railConfig, use);
    }

    private BlockType(String id, Map<String, BlockType> states, RailConfig railConfig, Interaction use) {
        this.id = id;
        this.states = states;
        this.railConfig = railConfig;
        this.use = use;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    /** Registers the block and one variant "*&lt;Id&gt;_State_Definitions_&lt;State&gt;" per state. */
    public static BlockType register(BlockType base, Iterable<String> stateNames) {
        ASSETS.register(base.id, base);
        for (String state : stateNames) {
            BlockType variant = new BlockType("*" + base.id + "_State_Definitions_" + state, base.states, base.railConfig, base.use);
            base.states.put(state, variant);
            ASSETS.register(variant.id, variant);
        }
        return base;
    }

    public String getId() {
        return id;
    }

    public BlockType getBlockForState(String state) {
        return states.get(state);
    }

    public RailConfig getRailConfig(int rotationIndex) {
        return railConfig;
    }

    public Interaction getUseInteraction() {
        return use;
    }
}
