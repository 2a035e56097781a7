// Stand-in for Minecraft 1.19.2's ClientGamePacketListener (see README: stubs/): what handles clientbound play packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
