// Stand-in for Minecraft 1.19.2's ClientboundMoveEntityPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final short xa, ya, za;

    /** A move relative to the last position, in 1/4096 block. */
    public ClientboundMoveEntityPacket(int entityId, short xa, short ya, short za) {
        this.entityId = entityId; this.xa = xa; this.ya = ya; this.za = za;
    }

    public Entity m_132519_(ServerLevel level) { return level.m_6815_(entityId); }
    public short m_178997_() { return xa; }
    public short m_178998_() { return ya; }
    public short m_178999_() { return za; }
}
