// Stand-in for Minecraft 1.19.2's ServerboundEditBookPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import java.util.List;

public class ServerboundEditBookPacket implements Packet<ServerGamePacketListener> {
    private final List<String> pages;

    /**
     * Has no slot or title fields.
     */
    public ServerboundEditBookPacket(List<String> pages) { this.pages = pages; }

    public List<String> m_182755_() { return pages; }
}
