// Stand-in for Minecraft 1.19.2's BlockState (see README: stubs/).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block m_60734_() { return block; }
    public boolean m_60795_() { return block.getMaterial() == Material.AIR; }
    public Material m_60767_() { return block.getMaterial(); }

    /** Solid blocks collide as a full cube; air and fluids not at all. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.getMaterial().isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.registry().equals(Registry.f_122901_) && block.isIn(tag.location());
    }

    @Override public String toString() { return "Block{" + ForgeRegistries.BLOCKS.getKey(block) + "}"; }
}
