// Stand-in for Minecraft 1.19.2's ClientboundContainerClosePacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) { this.containerId = containerId; }
}
