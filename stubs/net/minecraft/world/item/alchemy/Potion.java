// Stand-in for Minecraft 1.19.2's Potion (see README: stubs/); the potions are registered by net.minecraft.server.Bootstrap.
package net.minecraft.world.item.alchemy;

public class Potion {}
