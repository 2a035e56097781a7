// Stand-in for Minecraft 1.19.2's CompoundTag (see README: stubs/): named tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }
    public void m_128359_(String key, String value) { tags.put(key, new StringTag(value)); }
    public void m_128405_(String key, int value) { tags.put(key, new IntTag(value)); }

    public Tag m_128423_(String key) { return tags.get(key); }
    public Set<String> m_128431_() { return tags.keySet(); }

    /** Whether key holds a tag of the given type id. */
    public boolean m_128425_(String key, int type) {
        // Type id 99 matches nothing here; Minecraft treats it as any numeric tag.
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value() : ""; }

    public int m_128451_(String key) { return tags.get(key) instanceof IntTag i ? i.value() : 0; }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key if its elements have the given type (or it is empty), else an empty list. */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) return list;
        return new ListTag();
    }
}
