// Stand-in for Minecraft 1.19.2's ServerboundPlayerAbilitiesPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerAbilitiesPacket implements Packet<ServerGamePacketListener> {
    private final boolean flying;

    /**
     * The game's constructor takes Abilities instead.
     */
    public ServerboundPlayerAbilitiesPacket(boolean flying) { this.flying = flying; }

    public boolean m_134264_() { return flying; }
}
