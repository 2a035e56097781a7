// Stand-in for Minecraft 1.19.2's ListTag (see README: stubs/): a list of tags of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }

    /** The type id of the elements, 0 when empty. */
    public byte getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    /**
     * Takes any tag type; Minecraft's ListTag throws on a type mismatch.
     */
    @Override public void add(int i, Tag tag) { list.add(i, tag); }
    @Override public Tag set(int i, Tag tag) { return list.set(i, tag); }

    /** The string at i, or "" when that element is not a string. */
    public String m_128778_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.value() : "";
    }

    /** The compound at i, or an empty one when that element is not a compound. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
