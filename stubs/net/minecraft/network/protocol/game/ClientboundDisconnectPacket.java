// Stand-in for Minecraft 1.19.2's ClientboundDisconnectPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.network.chat.Component;

public class ClientboundDisconnectPacket implements Packet<ClientGamePacketListener> {
    private final Component reason;

    public ClientboundDisconnectPacket(Component reason) { this.reason = reason; }

    public Component getReason() { return reason; }
}
