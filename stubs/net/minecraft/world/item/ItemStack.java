// Stand-in for Minecraft 1.19.2's ItemStack (see README: stubs/): an item, a count that changes in place, as the game's
// does, and an optional tag.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

import java.util.Objects;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean m_41619_() { return item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return item; }
    public int m_41613_() { return count; }
    /** grow: adds to the count of this same stack. */
    public void m_41769_(int amount) { count += amount; }
    /** copy: a new stack with this item, count and tag. */
    public ItemStack m_41777_() {
        ItemStack copy = new ItemStack(item, count);
        // The copy shares this stack's tag object, so edits show in both; the game copies the tag.
        copy.tag = tag;
        return copy;
    }
    public int m_41741_() { return item.getMaxStackSize(); }
    public boolean m_150930_(Item other) { return item == other; }
    public CompoundTag m_41783_() { return tag; }
    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    /** Same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.item == b.item && a.count == b.count && Objects.equals(a.tag, b.tag);
    }

    @Override public String toString() { return count + " " + item; }
}
