/*
 * Flags players that report ground while the block under their feet is a liquid block and they are
 * moving over it. Flying, swimming, gliding, instabuild, riding, or m_20069_ or m_20077_ being
 * true all end the check first. The block below is read from the CompensatedWorld, falling back to
 * the server level when the compensated result is m_60795_. The feet block must be m_60795_ or
 * have a material for which m_76332_ is true. A solid block below resets the per-player counter.
 * Each grounded, moving packet over Blocks.f_49990_ or f_49991_ adds one, and the count flags 1
 * once it is above 10.
 */
package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.simulation.CompensatedWorld;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Detects walking on water or lava.
 * flag weight: 1 per movement packet after more than 10 such ticks.
 */
public class JesusCheck extends Check {

    public JesusCheck() { super("jesus"); }

    private final Map<UUID, Integer> tickCount = new ConcurrentHashMap<>();

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();
        if (state.isFlying) return;

        if (state.isSwimming) return;

        if (state.isGliding) return;

        if (state.instabuild) return;

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        // Skip riding
        if (sp.m_20159_()) return;

        // Already in water or lava
        if (sp.m_20069_() || sp.m_20077_()) return;

        int bx = (int) Math.floor(state.x);
        // The block one below the feet block is used: y 64.0 floors to 64, so block 63 is read.
        int by = (int) Math.floor(state.y) - 1;
        int bz = (int) Math.floor(state.z);

        CompensatedWorld world = player.getCompensatedWorld();
        if (world == null) return;
        BlockState below = world.getBlock(bx, by, bz);

        // Fallback: if empty (chunk not synced), use real world
        if (below.m_60795_()) {
            ServerLevel level = sp.m_9236_();
            if (level == null) return;
            below = level.m_8055_(new BlockPos(bx, by, bz));
            // If the server level agrees the block is m_60795_, the check returns without touching
            // the counter.
            if (below.m_60795_()) return;
        }

        // Feet must be in air or liquid
        ServerLevel level = sp.m_9236_();
        if (level == null) return;
        BlockState feet = level.m_8055_(new BlockPos(
                (int) Math.floor(state.x),
                (int) Math.floor(state.y),
                (int) Math.floor(state.z)));
        // A feet block that is neither m_60795_ nor m_76332_ ends the check without resetting the
        // counter.
        if (!feet.m_60795_() && !feet.m_60767_().m_76332_()) return;

        boolean isLiquid = below.m_60734_() == Blocks.f_49990_ || below.m_60734_() == Blocks.f_49991_;
        if (!isLiquid) {
            tickCount.put(player.getUuid(), 0);
            return;
        }

        // Airborne or stationary packets over liquid neither add to nor reset the count; it only
        // resets over a non-liquid block.
        if (!state.onGround) return;

        // Must be moving to be a meaningful check
        double hSpeed = Math.sqrt(state.dx * state.dx + state.dz * state.dz);
        if (hSpeed < 0.01) return;

        int ticks = tickCount.merge(player.getUuid(), 1, Integer::sum);
        // The eleventh counted packet is the first one flagged, and every later counted packet
        // flags again.
        if (ticks > 10) {
            flag(player, 1);
        }
    }
}
