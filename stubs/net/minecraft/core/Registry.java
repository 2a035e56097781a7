// Stand-in for Minecraft 1.19.2's Registry (see README: stubs/): the keys of the registries tags refer to.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class Registry<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("root");

    /** The block registry's key. */
    public static final ResourceKey<Registry<Block>> f_122901_ = new ResourceKey<>(ROOT, new ResourceLocation("block"));

    private Registry() {}
}
