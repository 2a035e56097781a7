// Stand-in for Minecraft 1.19.2's IntTag (see README: stubs/).
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override public byte getId() { return TAG_INT; }
}
