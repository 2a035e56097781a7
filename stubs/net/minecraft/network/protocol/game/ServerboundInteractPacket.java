// Stand-in for Minecraft 1.19.2's ServerboundInteractPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean interaction;

    /** interaction: true for a right-click interaction, false for an attack. */
    public ServerboundInteractPacket(int entityId, boolean interaction) {
        this.entityId = entityId; this.interaction = interaction;
    }

    /** True for an interaction, false for an attack. */
    public boolean m_134061_() { return interaction; }

    /** The target in level, or null when no such entity is there. */
    public Entity m_179603_(ServerLevel level) { return level.m_6815_(entityId); }
}
