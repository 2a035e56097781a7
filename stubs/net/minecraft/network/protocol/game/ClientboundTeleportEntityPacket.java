// Stand-in for Minecraft 1.19.2's ClientboundTeleportEntityPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;

    /**
     * Keeps no rotation or on-ground flag, unlike the game's packet.
     */
    public ClientboundTeleportEntityPacket(Entity entity) {
        id = entity.m_19879_(); x = entity.m_20185_(); y = entity.m_20186_(); z = entity.m_20189_();
    }

    public int m_133545_() { return id; }
    public double m_133548_() { return x; }
    public double m_133549_() { return y; }
    public double m_133550_() { return z; }
}
