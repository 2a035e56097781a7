package selmezo.antixray;

import selmezo.SelmeZo;
import selmezo.config.SelmeZoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Anti-xray engine.
 *
 * Algorithm:
 *   1. When a chunk is sent, scan it for hidden-block positions
 *   2. Advance the xor-shift state and pick a replacement block
 *   3. Send fake block updates for those positions to the player
 *   4. On reveal, send the true BlockState to the player
 */
public class AntiXraySubscriber {

    /**
     * The engine and the subscriber share one replacementPool list.
     */
    private final ObfuscationEngine obfuscationEngine;
    private final BlockIndex blockIndex;
    private final RayTraceRevealer revealer;
    /**
     * Maps a packed chunk key to the System.nanoTime() of its last send. It is concurrent because
     * sends are recorded off the server thread.
     */
    private final Map<Long, Long> sentChunks = new ConcurrentHashMap<>();
    private final List<BlockState> replacementPool = new ArrayList<>();

    public AntiXraySubscriber() {
        SelmeZoConfig.AntiXrayConfig cfg = SelmeZo.getInstance().getConfig().antixray;
        this.blockIndex = new BlockIndex();
        // Tag entries (a leading #) cannot be placed as fake blocks, so they are skipped. Unknown
        // ids are dropped when the lookup returns null.
        for (String id : cfg.replacementBlocks) {
            if (id.startsWith("#")) continue;
            Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
            if (b != null) replacementPool.add(b.m_49966_());
        }
        // Fallback defaults if config replacement list is empty
        if (replacementPool.isEmpty()) {
            // Runs only when no configured id resolved, including when every entry was a tag.
            addReplacement("minecraft:stone");
            addReplacement("minecraft:deepslate");
            addReplacement("minecraft:andesite");
            addReplacement("minecraft:diorite");
            addReplacement("minecraft:granite");
            addReplacement("minecraft:dirt");
            addReplacement("minecraft:gravel");
            addReplacement("minecraft:tuff");
        }
        this.obfuscationEngine = new ObfuscationEngine(replacementPool);
        this.revealer = new RayTraceRevealer(blockIndex, cfg.rayTraceCacheTtlMs);
        SelmeZo.LOGGER.info("AntiXraySubscriber initialized (mode {}, {} replacements, reveal TTL {}ms)",
            cfg.engineMode, replacementPool.size(), cfg.rayTraceCacheTtlMs);
    }

    private void addReplacement(String id) {
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (b != null) replacementPool.add(b.m_49966_());
    }

    // ==================== Chunk Packet Hook ====================

    /**
     * Called when a chunk is sent to the player.
     * Records the send time and schedules obfuscation of the chunk.
     */
    public void onChunkSent(ServerPlayer player, int chunkX, int chunkZ) {
        // Returns early if the chunk is not available.
        ServerLevel level = player.m_9236_();
        LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
        if (chunk == null) return;

        long key = chunkKey(chunkX, chunkZ);
        // Overwrites the previous timestamp. The key does not include the dimension or the player.
        sentChunks.put(key, System.nanoTime());

        // Apply obfuscation on the server thread
        player.m_20194_().execute(() -> applyObfuscation(player, chunk, level));
    }

    /**
     * Runs on the server thread, where reading chunk block states is done.
     */
    private void applyObfuscation(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
        ChunkPos chunkPos = chunk.m_7697_();
        int chunkX = chunkPos.f_45578_;
        int chunkZ = chunkPos.f_45579_;
        int minY = chunk.m_141937_();
        int maxY = chunk.m_151558_();

        // The RNG advances once per chunk, so every fake block sent for this chunk is the same
        // state.
        obfuscationEngine.nextLayer();

        // Build list of replacements to send
        int scanMinY = Math.max(minY, 0);
        // Only Y from 0 to 63 is scanned. For a chunk spanning -64 to 320, the scan covers 64 of
        // 384 layers.
        int scanMaxY = Math.min(maxY, 64);

        ArrayList<BlockPos> toReplace = new ArrayList<>();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = scanMinY; y < scanMaxY; y++) {
                    // Converts chunk-local coordinates to world coordinates. For example, chunkX =
                    // -2 and x = 3 give -29.
                    BlockPos pos = new BlockPos(chunkX * 16 + x, y, chunkZ * 16 + z);
                    BlockState state = chunk.m_8055_(pos);
                    if (blockIndex.isHidden(state)) {
                        toReplace.add(pos);
                    }
                }
            }
        }

        if (toReplace.isEmpty()) return;

        // Send fake blocks
        for (BlockPos pos : toReplace) {
            BlockState fake = obfuscationEngine.randomBlock();
            // Sends one block update packet per hidden position.
            player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, fake));
        }
    }

    // ==================== Reveal Hook ====================

    /**
     * Sends the real block state to the player and invalidates
     * the cached reveal for that position.
     */
    public void revealBlock(ServerPlayer player, BlockPos pos, BlockState realState) {
        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, realState));
        // Clears the cached reveal so the next ray trace recomputes visibility for this position.
        revealer.invalidatePosition(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    // ==================== Block Update Hook ====================

    /**
     * Called when a block changes in the world.
     * Invalidates reveal cache for that position.
     */
    public void onBlockChange(int x, int y, int z) {
        revealer.invalidatePosition(x, y, z);
    }

    // ==================== Accessors ====================

    public BlockIndex getBlockIndex() { return blockIndex; }
    public RayTraceRevealer getRevealer() { return revealer; }

    private static long chunkKey(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32 bits. Masking z stops a negative
        // value from sign-filling the high half. For example, x = 1 and z = -1 give
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
