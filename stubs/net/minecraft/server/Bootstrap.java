// Stand-in for Minecraft 1.19.2's Bootstrap (see README: stubs/): fills the registries with the game's entries.
package net.minecraft.server;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;
import java.util.Objects;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Loading these classes registers their entries.
        Objects.requireNonNull(Blocks.f_50016_);
        Objects.requireNonNull(Items.f_41852_);
        Objects.requireNonNull(EntityType.f_20532_);
        // Only the listed effects, enchantments and potions are registered here; the game's
        // bootstrap registers all of its entries.
        for (String id : List.of("speed", "slowness", "haste", "jump_boost", "levitation", "slow_falling",
                "dolphins_grace", "regeneration", "strength", "night_vision")) {
            ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation(id), new MobEffect());
        }
        for (String id : List.of("protection", "feather_falling", "depth_strider", "frost_walker", "soul_speed",
                "sharpness", "efficiency", "unbreaking", "fortune", "silk_touch", "mending")) {
            ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation(id), new Enchantment());
        }
        for (String id : List.of("water", "awkward", "swiftness", "leaping", "slow_falling")) {
            ForgeRegistries.POTIONS.register(new ResourceLocation(id), new Potion());
        }
    }
}
