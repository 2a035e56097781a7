// Stand-in for Minecraft 1.19.2's ServerboundSetCarriedItemPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    /**
     * No getter for slot, unlike the game's packet.
     */
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) { this.slot = slot; }
}
