// Stand-in for Minecraft 1.19.2's ServerboundSetCreativeModeSlotPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.item.ItemStack;

public class ServerboundSetCreativeModeSlotPacket implements Packet<ServerGamePacketListener> {
    /**
     * No getter for slotNum here, unlike the game's getSlotNum.
     */
    private final int slotNum;
    private final ItemStack item;

    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack item) { this.slotNum = slotNum; this.item = item; }

    public ItemStack m_134564_() { return item; }
}
