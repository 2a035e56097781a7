// Stand-in for Forge's IForgeRegistry (see README: stubs/).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceLocation getKey(V value);

    /** The value under key; a registry with a default entry answers that for an unknown key. */
    V getValue(ResourceLocation key);

    boolean containsValue(V value);

    /** Adds value under key: the game's own entries, a mod's, or a test's. */
    V register(ResourceLocation key, V value);
}
