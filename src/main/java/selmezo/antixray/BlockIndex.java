package selmezo.antixray;

import selmezo.SelmeZo;
import selmezo.config.SelmeZoConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Index of configured hidden and replacement blocks.
 * Built from SelmeZoConfig during init.
 */
public class BlockIndex {

    /**
     * Holds ids as strings (for example "minecraft:stone"), compared against the registry key's
     * toString(). Config ids without a namespace, such as "raw_iron_block", are stored with
     * "minecraft:".
     */
    private final Set<String> hiddenExplicit = new HashSet<>();
    private final Set<String> replacementExplicit = new HashSet<>();
    private final Set<String> hiddenTags = new HashSet<>();

    public BlockIndex() {
        SelmeZoConfig.AntiXrayConfig cfg = SelmeZo.getInstance().getConfig().antixray;

        for (String id : cfg.hiddenBlocks) {
            if (id.startsWith("#")) {
                // Tag names are stored without the leading #.
                hiddenTags.add(id.substring(1));
            } else {
                hiddenExplicit.add(new ResourceLocation(id).toString());
            }
        }
        // Tags are ignored in the replacement list, matching AntiXraySubscriber, which only
        // resolves plain ids.
        for (String id : cfg.replacementBlocks) {
            if (!id.startsWith("#")) {
                replacementExplicit.add(new ResourceLocation(id).toString());
            }
        }
        SelmeZo.LOGGER.info("BlockIndex: {} explicit hidden, {} tag groups, {} replacements",
            hiddenExplicit.size(), hiddenTags.size(), replacementExplicit.size());
    }

    /**
     * Check if a block is configured to be hidden by anti-xray.
     */
    public boolean isHidden(BlockState state) {
        var block = state.m_60734_();
        var id = ForgeRegistries.BLOCKS.getKey(block);
        // Blocks not in the registry are never hidden.
        if (id == null) return false;

        if (hiddenExplicit.contains(id.toString())) return true;

        // Builds a TagKey for every tag on each call. This runs for every scanned block.
        for (String tag : hiddenTags) {
            TagKey<Block> tagKey = TagKey.m_203882_(Registry.f_122901_, new ResourceLocation(tag));
            if (state.m_204336_(tagKey)) return true;
        }
        return false;
    }

    /**
     * Check if a block is in the replacement pool.
     */
    public boolean isReplacement(BlockState state) {
        var block = state.m_60734_();
        var id = ForgeRegistries.BLOCKS.getKey(block);
        return id != null && replacementExplicit.contains(id.toString());
    }
}
