// Stand-in for Minecraft 1.19.2's Attribute (see README: stubs/).
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String descriptionId, double defaultValue) {}
