// Stand-in for Minecraft 1.19.2's ServerboundCustomPayloadPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class ServerboundCustomPayloadPacket implements Packet<ServerGamePacketListener> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    public ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
        this.identifier = identifier; this.data = data;
    }

    public ResourceLocation m_179589_() { return identifier; }
    public FriendlyByteBuf m_179590_() { return data; }
}
