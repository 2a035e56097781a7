// Stand-in for Minecraft 1.19.2's ClientboundSetEntityMotionPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int xa, ya, za;

    /** Motion in blocks per tick, sent in 1/8000 block and clamped to 3.9 blocks. */
    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        xa = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82479_)) * 8000.0);
        ya = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82480_)) * 8000.0);
        za = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82481_)) * 8000.0);
    }

    public int m_133192_() { return id; }
    public int m_133195_() { return xa; }
    public int m_133196_() { return ya; }
    public int m_133197_() { return za; }
}
