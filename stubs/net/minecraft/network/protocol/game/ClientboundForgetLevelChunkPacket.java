// Stand-in for Minecraft 1.19.2's ClientboundForgetLevelChunkPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundForgetLevelChunkPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;

    public ClientboundForgetLevelChunkPacket(int x, int z) { this.x = x; this.z = z; }

    public int m_132149_() { return x; }
    public int m_132152_() { return z; }
}
