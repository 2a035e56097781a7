// Stand-in for Forge's ForgeRegistries (see README: stubs/). net.minecraft.server.Bootstrap fills
// them with the game's entries.
package net.minecraftforge.registries;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("minecraft:air");
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("minecraft:air");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(null);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new ForgeRegistry<>(null);
    public static final IForgeRegistry<Potion> POTIONS = new ForgeRegistry<>(null);
    /**
     * An unknown key gives null in these four, unlike the game, whose potion and entity type
     * registries answer their default entries.
     */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(null);

    private ForgeRegistries() {}
}
