// Stand-in for Minecraft 1.19.2's Item (see README: stubs/).
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }

    /**
     * This gives the full namespaced id; the game's gives only the path.
     */
    @Override public String toString() { return String.valueOf(ForgeRegistries.ITEMS.getKey(this)); }
}
