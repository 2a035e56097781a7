// Stand-in for Minecraft 1.19.2's Blocks (see README: stubs/): the vanilla blocks SelmeZo names, its config's defaults and the
// ores of the c:ores tag, registered in ForgeRegistries.BLOCKS.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Material;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;

public final class Blocks {
    public static final Block f_50016_ = register("air", Material.AIR);
    public static final Block f_50069_ = register("stone", Material.SOLID);
    public static final Block f_49990_ = register("water", Material.WATER);
    public static final Block f_49991_ = register("lava", Material.LAVA);

    static {
        for (String id : List.of("deepslate", "andesite", "diorite", "granite", "dirt", "gravel", "tuff",
                "raw_copper_block", "raw_iron_block", "raw_gold_block")) {
            register(id, Material.SOLID);
        }
        for (String ore : List.of("coal", "iron", "copper", "gold", "redstone", "emerald", "lapis", "diamond")) {
            register(ore + "_ore", Material.SOLID, "c:ores");
            register("deepslate_" + ore + "_ore", Material.SOLID, "c:ores");
        }
    }

    private Blocks() {}

    private static Block register(String id, Material material, String... tags) {
        return ForgeRegistries.BLOCKS.register(new ResourceLocation(id), new Block(material, tags));
    }
}
