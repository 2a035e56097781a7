// Stand-in for Minecraft 1.19.2's Packet (see README: stubs/): a message for listener type T.
package net.minecraft.network.protocol;

public interface Packet<T> {}
