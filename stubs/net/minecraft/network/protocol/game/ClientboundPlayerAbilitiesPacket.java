// Stand-in for Minecraft 1.19.2's ClientboundPlayerAbilitiesPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.entity.player.Abilities;

public class ClientboundPlayerAbilitiesPacket implements Packet<ClientGamePacketListener> {
    private final boolean canFly, instabuild;

    /**
     * Copies only two flags, not flying or speeds.
     */
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        canFly = abilities.f_35936_;
        instabuild = abilities.f_35937_;
    }

    public boolean m_132677_() { return canFly; }
    public boolean m_132679_() { return instabuild; }
}
