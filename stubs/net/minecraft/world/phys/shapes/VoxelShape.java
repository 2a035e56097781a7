// Stand-in for Minecraft 1.19.2's VoxelShape (see README: stubs/): a block's collision shape, empty or the full cube.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    public boolean m_83281_() { return empty; }

    /** bounds: the box around the shape, in the block's own coordinates; none for an empty shape. */
    public AABB m_83215_() {
        if (empty) throw new UnsupportedOperationException("No bounds for empty shape.");
        // Always the full cube in this stub, unlike Minecraft, where the box fits the shape's
        // actual extent.
        return new AABB(0, 0, 0, 1, 1, 1);
    }
}
