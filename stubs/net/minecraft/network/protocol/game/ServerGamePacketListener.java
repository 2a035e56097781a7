// Stand-in for Minecraft 1.19.2's ServerGamePacketListener (see README: stubs/): what handles serverbound play packets.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {}
