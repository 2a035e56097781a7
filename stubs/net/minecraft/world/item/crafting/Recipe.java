// Stand-in for Minecraft 1.19.2's Recipe (see README: stubs/).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    ItemStack m_8043_();
}
