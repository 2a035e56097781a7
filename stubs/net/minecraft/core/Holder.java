// Stand-in for Minecraft 1.19.2's Holder (see README: stubs/).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** A registered value's holder, which knows its key. */
    record Reference<T>(ResourceKey<T> m_205785_) implements Holder<T> {}
}
