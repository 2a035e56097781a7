// Stand-in for Minecraft 1.19.2's ClientboundOpenScreenPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    /**
     * Holds no menu type or title.
     */
    public ClientboundOpenScreenPacket(int containerId) { this.containerId = containerId; }

    public int m_132625_() { return containerId; }
}
