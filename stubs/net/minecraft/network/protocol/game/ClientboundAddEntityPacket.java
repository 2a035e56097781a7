// Stand-in for Minecraft 1.19.2's ClientboundAddEntityPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.entity.Entity;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;

    /**
     * Keeps only id and position, unlike the game's packet.
     */
    public ClientboundAddEntityPacket(Entity entity) {
        id = entity.m_19879_(); x = entity.m_20185_(); y = entity.m_20186_(); z = entity.m_20189_();
    }

    public int m_131496_() { return id; }
    public double m_131500_() { return x; }
    public double m_131501_() { return y; }
    public double m_131502_() { return z; }
}
