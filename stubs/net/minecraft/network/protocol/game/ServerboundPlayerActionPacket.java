// Stand-in for Minecraft 1.19.2's ServerboundPlayerActionPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.core.BlockPos;

public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM,
        RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND
    }

    private final Action action;
    private final BlockPos pos;

    /**
     * Unlike the game's packet, it carries no Direction.
     */
    public ServerboundPlayerActionPacket(Action action, BlockPos pos) { this.action = action; this.pos = pos; }

    public Action m_134285_() { return action; }
    public BlockPos m_134281_() { return pos; }
}
