// Stand-in for Minecraft 1.19.2's ClientboundLevelChunkWithLightPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;

    /**
     * Keeps only coordinates, not the chunk's data or light.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        x = chunk.m_7697_().f_45578_; z = chunk.m_7697_().f_45579_;
    }

    public int m_195717_() { return x; }
    public int m_195718_() { return z; }
}
