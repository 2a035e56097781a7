package selmezo.simulation;

import selmezo.core.BeansPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The blocks as one player's client was sent them: the chunks sent to it, and the block updates
 * sent since (anti-xray's fake blocks included), which override the chunk's own state.
 */
public class CompensatedWorld {

    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    /**
     * Updated positions per packed chunk key, so a resent or forgotten chunk drops its own.
     */
    private final Map<Long, Map<BlockPos, BlockState>> updates = new ConcurrentHashMap<>();

    /**
     * One per player; the player is not needed to answer lookups.
     */
    public CompensatedWorld(BeansPlayer player) {}

    /**
     * A chunk sent anew replaces what the client held for it, earlier updates included.
     */
    public void loadChunk(int chunkX, int chunkZ, LevelChunk chunk) {
        long key = chunkKey(chunkX, chunkZ);
        chunks.put(key, chunk);
        updates.remove(key);
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        chunks.remove(key);
        updates.remove(key);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        // The arithmetic shift rounds negative coordinates down, so x = -1 falls in chunk -1, not
        // chunk 0.
        updates.computeIfAbsent(chunkKey(x >> 4, z >> 4), k -> new ConcurrentHashMap<>())
                .put(new BlockPos(x, y, z), state);
    }

    /**
     * The updated state, else the loaded chunk's, else air for a chunk the client does not hold.
     */
    public BlockState getBlock(int x, int y, int z) {
        long key = chunkKey(x >> 4, z >> 4);
        BlockPos pos = new BlockPos(x, y, z);
        Map<BlockPos, BlockState> chunkUpdates = updates.get(key);
        BlockState updated = chunkUpdates != null ? chunkUpdates.get(pos) : null;
        // An update always wins over the chunk's state, so a fake block sent after its chunk stays
        // what the client is taken to see.
        if (updated != null) return updated;
        LevelChunk chunk = chunks.get(key);
        return chunk != null ? chunk.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    public void clear() {
        chunks.clear();
        updates.clear();
    }

    /**
     * Counts chunks held, not chunks that only have updates. A setBlock in a chunk never sent adds
     * nothing here.
     */
    public int getLoadedChunkCount() {
        return chunks.size();
    }

    /**
     * The mask keeps a negative z from filling the high bits. For example, (1, -1) packs to
     * 0x00000001FFFFFFFF.
     */
    private static long chunkKey(int x, int z) {
        // Same packing as AntiXraySubscriber: x in the high 32 bits, z in the low 32 bits.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
