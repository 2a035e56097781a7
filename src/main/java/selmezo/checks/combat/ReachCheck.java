package selmezo.checks.combat;

import selmezo.SelmeZo;
import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.EntityPositionHistory;
import selmezo.discovery.RegistryScanner;
import selmezo.network.PacketInterceptor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.topx.topeatlib.math.MathUtils;

/**
 * Validates reach for entity interactions, block interactions and block breaking.
 * <p>
 * Entity reach uses the 3D distance from the player eye to the nearest point on the
 * target's bounding box (AABB), rewound by the player's latency.
 *
 * Reach baseline:
 * - Survival attack: 3.0 blocks
 * - Survival interact: 3.0 blocks
 * - Survival block use: 4.5 blocks
 * - Instant-build (creative) players: 6.0 blocks
 *
 * The tolerance is widened by the number of mods found by RegistryScanner
 * and by the player's round-trip time, under fixed hard caps.
 */
public class ReachCheck extends Check {

    private static final double SURVIVAL_ATTACK_REACH = 3.0;
    private static final double SURVIVAL_INTERACT_REACH = 3.0;
    private static final double CREATIVE_REACH = 6.0;

    private static final double MAX_HITBOX_EXPANSION = 0.3;
    private static final double HARD_CAP = 6.5;
    private static final double FORGE_EXTENDED_INTERACT_CAP = 5.0;

    private static final double BLOCK_BREAK_REACH = 4.5;
    private static final double FORGE_BLOCK_BREAK_CAP = 6.5;

    public ReachCheck() {
        super("reach");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        Result result = validate(sp, packet);
        if (result == Result.CANCEL || result == Result.FLAG) {
            // CANCEL raises VL 20, FLAG 10; this method only flags and does not request a cancel
            // itself.
            int vl = (result == Result.CANCEL) ? 20 : 10;
            flag(player, vl);
        }
    }

    public enum Result {
        ALLOW,
        FLAG,
        CANCEL
    }

    public static Result validate(ServerPlayer player, Object packet) {
        if (packet instanceof ServerboundInteractPacket interact) {
            return validateInteract(player, interact);
        }

        if (packet instanceof ServerboundUseItemOnPacket blockInteract) {
            return validateBlockInteract(player, blockInteract);
        }

        if (packet instanceof ServerboundUseItemPacket) {
            return validateItemUse(player);
        }

        if (packet instanceof ServerboundPlayerActionPacket action) {
            if (action.m_134285_() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
                return validateBlockBreak(player, action.m_134281_());
            }
        }

        return Result.ALLOW;
    }

    /**
     * Returns the base attack reach, widened for instant-build (creative) players.
     */
    private static double getBaseAttackReach(ServerPlayer player) {
        // Instant-build ability selects the creative reach of 6.0 for both attack and interact.
        if (player.m_150110_().f_35937_) {
            return CREATIVE_REACH;
        }
        return SURVIVAL_ATTACK_REACH;
    }

    /**
     * Returns the base interact reach.
     * Instant-build (creative): 6.0, otherwise 3.0.
     */
    private static double getBaseInteractReach(ServerPlayer player) {
        if (player.m_150110_().f_35937_) {
            return CREATIVE_REACH;
        }
        return SURVIVAL_INTERACT_REACH;
    }

    /**
     * Returns a bonus to widen tolerance based on the number of detected mods:
     * 0.15 blocks per mod, at most 2.0.
     */
    private static double getModReachBonus() {
        RegistryScanner registry = SelmeZo.getInstance().getRegistryScanner();
        if (registry != null) {
            int modCount = registry.getModCount();
            if (modCount > 0) {
                // 0.15 blocks per mod capped at 2.0; 10 mods give 1.5, 14 or more give 2.0.
                return Math.min(modCount * 0.15, 2.0);
            }
        }
        return 0.0;
    }

    private static double getRttCompensation(ServerPlayer player) {
        BeansPlayer bp = PacketInterceptor.getBeansPlayer(player);
        if (bp != null) {
            double rttMs = bp.getLatencyTracker().smoothedRttMs();
            // 100 ms RTT adds 0.2 blocks; this term has no cap of its own.
            return rttMs * 0.002; // 0.002 blocks per ms of RTT
        }
        return 0.0;
    }

    private static Result validateInteract(ServerPlayer player, ServerboundInteractPacket packet) {
        Entity target = packet.m_179603_(player.m_9236_());
        if (target == null) return Result.ALLOW;

        Vec3 eyePos = player.m_146892_();
        AABB bb = getRewoundBoundingBox(player, target);

        // Per-axis gap to the box, zero when the eye is within the box's span on that axis; the
        // combined length is the distance to the nearest box point.
        double dx = Math.max(0, Math.max(eyePos.f_82479_ - bb.f_82291_, bb.f_82288_ - eyePos.f_82479_));
        double dz = Math.max(0, Math.max(eyePos.f_82481_ - bb.f_82293_, bb.f_82290_ - eyePos.f_82481_));
        double dy = Math.max(0, Math.max(eyePos.f_82480_ - bb.f_82292_, bb.f_82289_ - eyePos.f_82480_));
        double totalDist = MathUtils.dist3d(0, 0, 0, dx, dy, dz);

        // Any distance over 6.5 is cancelled regardless of mode, mods or latency.
        if (totalDist > HARD_CAP) {
            return Result.CANCEL;
        }

        double maxReach;
        // m_134061_ true is the interact branch; false is an attack. Both currently add the same
        // hitbox and mod allowance.
        if (packet.m_134061_()) {
            maxReach = getBaseInteractReach(player) + MAX_HITBOX_EXPANSION + getModReachBonus();
        } else {
            maxReach = getBaseAttackReach(player) + MAX_HITBOX_EXPANSION + getModReachBonus();
        }

        maxReach += getRttCompensation(player);

        // Checked after maxReach is built, so a 5.0 distance cap overrides larger computed limits,
        // including creative reach of 6.0 plus allowances. This makes the 6.5 cap above
        // unreachable as a separate case.
        if (totalDist > FORGE_EXTENDED_INTERACT_CAP) {
            return Result.CANCEL;
        }

        // Only distances between maxReach and 5.0 reach this flag; when maxReach is 5.0 or more
        // nothing is flagged.
        if (totalDist > maxReach) {
            return Result.FLAG;
        }

        return Result.ALLOW;
    }

    /**
     * Returns the target's bounding box rewound to account for player ping.
     * Uses ticksAgo = RTT/50ms to look up the rewound position from history.
     */
    private static AABB getRewoundBoundingBox(ServerPlayer player, Entity entity) {
        BeansPlayer bp = PacketInterceptor.getBeansPlayer(player);
        if (bp == null) return entity.m_20191_();

        double rttMs = bp.getLatencyTracker().smoothedRttMs();
        // Same rewind rule as HitBoxCheck: whole ticks of 50 ms, zero ticks keeps the current box.
        int ticksAgo = (int)(rttMs / 50.0);
        if (ticksAgo <= 0) return entity.m_20191_();

        int entityId = entity.m_19879_();
        EntityPositionHistory hist = bp.getTrackedEntity(entityId);
        if (hist == null) return entity.m_20191_();

        Vec3 rewindPos = hist.getPosition(ticksAgo);
        if (rewindPos == null) return entity.m_20191_();

        AABB currentBB = entity.m_20191_();
        double dx = rewindPos.f_82479_ - entity.m_20185_();
        double dy = rewindPos.f_82480_ - entity.m_20186_();
        double dz = rewindPos.f_82481_ - entity.m_20189_();
        return currentBB.m_82386_(dx, dy, dz);
    }

    private static Result validateBlockInteract(ServerPlayer player, ServerboundUseItemOnPacket packet) {
        BlockPos pos = packet.m_134706_().m_82425_();
        return validateBlockPos(player, pos);
    }

    private static Result validateBlockBreak(ServerPlayer player, BlockPos pos) {
        Vec3 eyePos = player.m_146892_();
        // Measured to the block centre, not its nearest face, so the limit includes about half a
        // block of slack.
        Vec3 blockCenter = Vec3.m_82512_(pos);
        double dist = MathUtils.dist3d(
            eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_,
            blockCenter.f_82479_, blockCenter.f_82480_, blockCenter.f_82481_
        );

        // Base of 5.0 for every game mode; BLOCK_BREAK_REACH is not used here.
        double maxReach = 5.0 + getModReachBonus();
        maxReach += getRttCompensation(player);

        // Order matters only for result, both caps cancel; with the 6.5 cap below, the 7.5 branch
        // can never be the deciding one.
        if (dist > 7.5) {
            return Result.CANCEL;
        }

        if (dist > FORGE_BLOCK_BREAK_CAP) {
            return Result.CANCEL;
        }

        if (dist > maxReach) {
            return Result.FLAG;
        }

        return Result.ALLOW;
    }

    private static Result validateItemUse(ServerPlayer player) {
        return Result.ALLOW;
    }

    private static Result validateBlockPos(ServerPlayer player, BlockPos pos) {
        Vec3 eyePos = player.m_146892_();
        Vec3 blockCenter = Vec3.m_82512_(pos);
        double dist = MathUtils.dist3d(
            eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_,
            blockCenter.f_82479_, blockCenter.f_82480_, blockCenter.f_82481_
        );

        // Blocks are in reach up to 4.5 blocks (instant-build: the creative reach); 0.5 extra
        // covers measuring to the block centre, so survival with no mods or latency gives 5.0.
        double baseInteract = player.m_150110_().f_35937_ ? CREATIVE_REACH : BLOCK_BREAK_REACH;
        double maxReach = baseInteract + 0.5 + getModReachBonus();
        maxReach += getRttCompensation(player);

        if (dist > HARD_CAP) {
            return Result.CANCEL;
        }

        // Distances above 5.5 are cancelled, so the 6.5 check above it never changes the outcome.
        if (dist > 5.5) {
            return Result.CANCEL;
        }

        if (dist > maxReach) {
            return Result.FLAG;
        }

        return Result.ALLOW;
    }
}
