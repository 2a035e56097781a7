package selmezo.antixray;

import selmezo.SelmeZo;
import selmezo.config.SelmeZoConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads the hidden and replacement block states from SelmeZoConfig.
 */
public class ChunkPacketController {

    /**
     * These are per-block default states, so other states of a hidden block do not match by set
     * membership.
     */
    private final Set<BlockState> hiddenBlocks = new HashSet<>();
    private final Set<BlockState> replacementBlocks = new HashSet<>();
    private final List<BlockState> hiddenPool = new ArrayList<>();

    public ChunkPacketController() {
        loadBlockLists();
    }

    private void loadBlockLists() {
        SelmeZoConfig.AntiXrayConfig cfg = SelmeZo.getInstance().getConfig().antixray;

        for (String id : cfg.hiddenBlocks) {
            // Tags cannot resolve to a single Block, so they only work through BlockIndex.
            if (id.startsWith("#")) continue; // Tag entries are skipped here
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
            // Ids that are not registered are dropped silently, and the logged count only reflects
            // resolved blocks. The block registry answers an unknown id with air.
            if (block != null && block != Blocks.f_50016_) {
                hiddenBlocks.add(block.m_49966_());
                hiddenPool.add(block.m_49966_());
            }
        }

        for (String id : cfg.replacementBlocks) {
            if (id.startsWith("#")) continue;
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
            if (block != null && block != Blocks.f_50016_) {
                replacementBlocks.add(block.m_49966_());
            }
        }

        SelmeZo.LOGGER.info("AntiXray: {} hidden, {} replacement blocks loaded (Engine Mode 3)",
            hiddenBlocks.size(), replacementBlocks.size());
    }
}
