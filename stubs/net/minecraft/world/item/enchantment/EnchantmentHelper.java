// Stand-in for Minecraft 1.19.2's EnchantmentHelper (see README: stubs/).
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** The stack's "Enchantments" list ({id, lvl} compounds) by enchantment; unknown ids are skipped. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return result;
        // Reads only Enchantments, while the game reads an enchanted book's StoredEnchantments
        // instead.
        ListTag list = tag.m_128437_("Enchantments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(entry.m_128461_("id")));
            if (enchantment != null) result.put(enchantment, entry.m_128451_("lvl"));
        }
        return result;
    }
}
