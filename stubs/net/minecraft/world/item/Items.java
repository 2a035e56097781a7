// Stand-in for Minecraft 1.19.2's Items (see README: stubs/): the vanilla items SelmeZo names and a few plain ones, registered
// in ForgeRegistries.ITEMS.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final Item f_41852_ = register("air", 64);
    public static final Item f_42688_ = register("firework_rocket", 64);
    public static final Item f_42689_ = register("firework_star", 64);
    public static final Item f_42741_ = register("elytra", 1);
    public static final Item f_42614_ = register("writable_book", 1);
    public static final Item f_42615_ = register("written_book", 16);
    public static final Item f_42678_ = register("skeleton_skull", 64);
    public static final Item f_42680_ = register("player_head", 64);
    public static final Item f_42681_ = register("zombie_head", 64);
    public static final Item f_42682_ = register("creeper_head", 64);

    static {
        register("stone", 64);
        register("dirt", 64);
        register("diamond", 64);
        register("diamond_sword", 1);
        register("diamond_chestplate", 1);
        register("ender_pearl", 16);
    }

    private Items() {}

    private static Item register(String id, int maxStackSize) {
        return ForgeRegistries.ITEMS.register(new ResourceLocation(id), new Item(maxStackSize));
    }
}
