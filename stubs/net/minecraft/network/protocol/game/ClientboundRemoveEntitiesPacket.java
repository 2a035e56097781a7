// Stand-in for Minecraft 1.19.2's ClientboundRemoveEntitiesPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) { this.entityIds = entityIds; }

    /**
     * Returns an int array, not an IntList.
     */
    public int[] m_182730_() { return entityIds; }
}
