// Stand-in for Minecraft 1.19.2's ResourceKey (see README: stubs/): an id within a named registry.
package net.minecraft.resources;

/**
 * Equal by value here; the game interns keys and compares them by identity.
 */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    public ResourceLocation m_135782_() { return location; }
}
