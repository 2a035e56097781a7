// Stand-in for Minecraft 1.19.2's Attributes (see README: stubs/).
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0);

    private Attributes() {}
}
