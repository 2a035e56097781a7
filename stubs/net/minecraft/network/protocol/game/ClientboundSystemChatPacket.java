// Stand-in for Minecraft 1.19.2's ClientboundSystemChatPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.network.chat.Component;

public class ClientboundSystemChatPacket implements Packet<ClientGamePacketListener> {
    private final Component content;

    /**
     * Has no overlay flag, unlike the game's.
     */
    public ClientboundSystemChatPacket(Component content) { this.content = content; }

    public Component content() { return content; }
}
