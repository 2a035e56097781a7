// Stand-in for Minecraft 1.19.2's StringTag (see README: stubs/).
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override public byte getId() { return TAG_STRING; }
}
