// Stand-in for Minecraft 1.19.2's ClientboundSectionBlocksUpdatePacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Map;
import java.util.function.BiConsumer;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final Map<BlockPos, BlockState> changes;

    public ClientboundSectionBlocksUpdatePacket(Map<BlockPos, BlockState> changes) { this.changes = Map.copyOf(changes); }

    /** Hands each changed position and its new state to consumer. */
    public void m_132992_(BiConsumer<BlockPos, BlockState> consumer) { changes.forEach(consumer); }
}
