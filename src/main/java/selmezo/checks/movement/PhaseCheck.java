package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.simulation.CompensatedWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Detects players passing through solid blocks.
 * Samples positions from previous to current position checking for solid blocks.
 * Also checks if the player is currently inside a block.
 */
public class PhaseCheck extends Check {

    public PhaseCheck() { super("phase"); }

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();
        if (state.isFlying) return;
        if (state.isGliding) return;

        // Skip if player just joined (prevents false positives from empty world data)
        if (state.tickCount < 200) return;

        CompensatedWorld world = player.getCompensatedWorld();
        int bx = (int) Math.floor(state.x);
        int by = (int) Math.floor(state.y);
        int bz = (int) Math.floor(state.z);

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;
        ServerLevel level = sp.m_9236_();
        if (level == null) return;

        // Check current position: player should not be inside a solid block
        {
            // Three blocks upward from the feet block are tested for a collision shape that
            // overlaps the body (0.6 wide, 1.8 tall), scoring 5 for the first hit.
            AABB body = new AABB(state.x - 0.3, state.y, state.z - 0.3, state.x + 0.3, state.y + 1.8, state.z + 0.3);
            for (int dy = 0; dy < 3; dy++) {
                BlockPos pos = new BlockPos(bx, by + dy, bz);
                BlockState block = world.getBlock(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                VoxelShape shape = block.m_60812_(level, pos);
                if (!block.m_60795_() && !shape.m_83281_() && shape.m_83215_().m_82338_(pos).m_82381_(body)) {
                    flag(player, 5);
                    return;
                }
            }
        }

        // Ray trace from previous to current position
        double dx = state.x - state.lastX;
        double dy = state.y - state.lastY;
        double dz = state.z - state.lastZ;
        double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);

        // Moves under 0.5 blocks skip the path test.
        if (dist < 0.5) return;

        // Check positions along movement path
        int steps = Math.max(1, (int)(dist / 0.25));
        for (int i = 1; i < steps; i++) {
            double t = (double)i / steps;
            double cx = state.lastX + dx * t;
            double cy = state.lastY + dy * t;
            double cz = state.lastZ + dz * t;

            // Each sample is lifted 0.5 so the block at body height is tested instead of the floor
            // beneath the path.
            BlockPos pos = new BlockPos((int)Math.floor(cx), (int)Math.floor(cy + 0.5), (int)Math.floor(cz));
            BlockState block = world.getBlock(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (!block.m_60795_() && !block.m_60812_(level, pos).m_83281_()) {
                flag(player, 10);
                return;
            }
        }
    }
}
