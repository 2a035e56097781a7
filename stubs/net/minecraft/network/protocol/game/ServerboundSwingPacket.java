// Stand-in for Minecraft 1.19.2's ServerboundSwingPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Carries no hand, unlike the game's packet.
 */
public class ServerboundSwingPacket implements Packet<ServerGamePacketListener> {
}
