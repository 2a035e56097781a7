// Stand-in for Minecraft 1.19.2's MutableComponent (see README: stubs/).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private ChatFormatting style;

    MutableComponent(String text) { this.text = text; }

    /**
     * The style is stored but never used here.
     */
    public MutableComponent m_130940_(ChatFormatting style) { this.style = style; return this; }

    @Override public String getString() { return text; }
    @Override public String toString() { return text; }
}
