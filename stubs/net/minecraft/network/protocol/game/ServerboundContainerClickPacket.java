// Stand-in for Minecraft 1.19.2's ServerboundContainerClickPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.item.ItemStack;

public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int slotNum;
    private final ItemStack carried;

    /**
     * Has no button, click type, state id or changed slots.
     */
    public ServerboundContainerClickPacket(int containerId, int slotNum, ItemStack carried) {
        this.containerId = containerId; this.slotNum = slotNum; this.carried = carried;
    }

    public int m_133959_() { return containerId; }
    public int m_133962_() { return slotNum; }
    public ItemStack m_179581_() { return carried; }
}
