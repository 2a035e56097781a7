// Stand-in for Minecraft 1.19.2's ServerboundRenameItemPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundRenameItemPacket implements Packet<ServerGamePacketListener> {
    private final String name;

    public ServerboundRenameItemPacket(String name) { this.name = name; }

    public String m_134403_() { return name; }
}
