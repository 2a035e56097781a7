// Stand-in for Minecraft 1.19.2's BlockHitResult (see README: stubs/): the block a use-item-on packet clicked.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final BlockPos pos;

    public BlockHitResult(BlockPos pos) { this.pos = pos; }

    public BlockPos m_82425_() { return pos; }
}
