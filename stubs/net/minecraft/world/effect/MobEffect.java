// Stand-in for Minecraft 1.19.2's MobEffect (see README: stubs/); the effects are registered by net.minecraft.server.Bootstrap.
package net.minecraft.world.effect;

public class MobEffect {}
