// Stand-in for Minecraft 1.19.2's ServerLevel (see README: stubs/): the overworld's chunks (made flat on first use) and its
// entities by id.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerLevel implements BlockGetter {
    private static final ResourceKey<ServerLevel> OVERWORLD =
            new ResourceKey<>(new ResourceLocation("dimension"), new ResourceLocation("overworld"));

    private final MinecraftServer server;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public LevelChunk m_6325_(int x, int z) { return chunks.computeIfAbsent(new ChunkPos(x, z), LevelChunk::new); }

    @Override
    public BlockState m_8055_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8055_(pos); }

    public ResourceKey<ServerLevel> m_46472_() { return OVERWORLD; }

    public Entity m_6815_(int id) { return entities.get(id); }

    public void addEntity(Entity entity) { entities.put(entity.m_19879_(), entity); }
    public void removeEntity(Entity entity) { entities.remove(entity.m_19879_()); }

    /** Sets the block and, as the game does, sends the change to each player the chunk was sent to. */
    public void setBlock(BlockPos pos, BlockState state) {
        ChunkPos chunk = new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Sends the update at once, even when the state is unchanged; the game's setBlock takes
        // update flags, returns false for an unchanged block, and batches block updates for
        // watching players.
        m_6325_(chunk.f_45578_, chunk.f_45579_).setBlockState(pos, state);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_() == this && player.isTracking(chunk)) {
                player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, state));
            }
        }
    }
}
