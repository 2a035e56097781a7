// Stand-in for Minecraft 1.19.2's AttributeInstance (see README: stubs/): an attribute's value on one entity.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final double baseValue;

    public AttributeInstance(Attribute attribute) { this.baseValue = attribute.defaultValue(); }

    /**
     * This is only the default value, with no modifiers as in the game.
     */
    public double m_22135_() { return baseValue; }
}
