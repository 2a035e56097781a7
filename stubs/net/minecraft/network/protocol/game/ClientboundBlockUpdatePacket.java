// Stand-in for Minecraft 1.19.2's ClientboundBlockUpdatePacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) { this.pos = pos; this.blockState = blockState; }

    public BlockPos m_131749_() { return pos; }
    public BlockState m_131746_() { return blockState; }
}
