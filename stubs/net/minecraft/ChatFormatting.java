// Stand-in for Minecraft 1.19.2's ChatFormatting (see README: stubs/).
package net.minecraft;

public enum ChatFormatting { GRAY, GOLD, YELLOW, RED, GREEN }
