// Stand-in for Minecraft 1.19.2's ClientboundBlockDestructionPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.core.BlockPos;

public class ClientboundBlockDestructionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final BlockPos pos;
    private final int progress;

    /** progress -1 clears the crack shown on pos. */
    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id; this.pos = pos; this.progress = progress;
    }

    public BlockPos getPos() { return pos; }
}
