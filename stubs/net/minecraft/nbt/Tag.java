// Stand-in for Minecraft 1.19.2's Tag (see README: stubs/): an NBT value, with the game's type ids.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();
}
