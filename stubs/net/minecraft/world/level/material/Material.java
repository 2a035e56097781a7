// Stand-in for Minecraft 1.19.2's Material (see README: stubs/): what a block is made of.
package net.minecraft.world.level.material;

public final class Material {
    public static final Material AIR = new Material(false, false);
    public static final Material WATER = new Material(true, false);
    public static final Material LAVA = new Material(true, false);
    public static final Material SOLID = new Material(false, true);

    private final boolean liquid;
    private final boolean solid;

    private Material(boolean liquid, boolean solid) { this.liquid = liquid; this.solid = solid; }

    public boolean m_76332_() { return liquid; }
    public boolean isSolid() { return solid; }
}
