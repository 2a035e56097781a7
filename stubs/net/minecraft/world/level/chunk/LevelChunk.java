// Stand-in for Minecraft 1.19.2's LevelChunk (see README: stubs/): a flat column (stone below y 60, dirt to y 63, air above)
// plus the blocks set in it since.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LevelChunk implements BlockGetter {
    private static final BlockState DIRT = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dirt")).m_49966_();

    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> changed = new ConcurrentHashMap<>();

    public LevelChunk(ChunkPos pos) { this.pos = pos; }

    public ChunkPos m_7697_() { return pos; }
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = changed.get(pos);
        if (state != null) return state;
        int y = pos.m_123342_();
        if (y < m_141937_() || y >= 64) return Blocks.f_50016_.m_49966_();
        return y < 60 ? Blocks.f_50069_.m_49966_() : DIRT;
    }

    /**
     * Keeps any position under its own key, with no height or chunk check; the game stores by x
     * and z within the chunk.
     */
    public void setBlockState(BlockPos pos, BlockState state) { changed.put(pos, state); }
}
