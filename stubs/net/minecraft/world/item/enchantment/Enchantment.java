// Stand-in for Minecraft 1.19.2's Enchantment (see README: stubs/); registered by net.minecraft.server.Bootstrap.
package net.minecraft.world.item.enchantment;

public class Enchantment {}
