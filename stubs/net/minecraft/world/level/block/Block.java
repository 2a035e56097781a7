// Stand-in for Minecraft 1.19.2's Block (see README: stubs/): one state per block, a material and block tags.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class Block {
    private final Material material;
    private final Set<ResourceLocation> tags;
    private final BlockState defaultState;

    public Block(Material material, String... tags) {
        this.material = material;
        // Tags are fixed here at construction; the game loads block tags from data and reloads
        // them.
        this.tags = Arrays.stream(tags).map(ResourceLocation::new).collect(Collectors.toUnmodifiableSet());
        this.defaultState = new BlockState(this);
    }

    public BlockState m_49966_() { return defaultState; }
    public Material getMaterial() { return material; }
    public boolean isIn(ResourceLocation tag) { return tags.contains(tag); }
}
