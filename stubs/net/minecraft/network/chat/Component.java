// Stand-in for Minecraft 1.19.2's Component (see README: stubs/): chat text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** Plain text. */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
}
