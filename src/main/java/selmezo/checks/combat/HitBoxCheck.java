package selmezo.checks.combat;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.EntityPositionHistory;
import selmezo.network.PacketInterceptor;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hitbox validation to detect hitbox expander modifications.
 * Rewinds the entity position to account for ping/latency (server rollback),
 * computes the closest point on the target's AABB from the player's eye,
 * and compares the distance against a fixed 4.5-block limit.
 */
public class HitBoxCheck extends Check {

    private static final double MAX_ATTACK_REACH = 4.5;

    public HitBoxCheck() {
        super("hitbox");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundInteractPacket interact)) return;
        if (interact.m_134061_()) return;

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        // Entity lookup happens in the player's current level; an unknown or removed id returns
        // null and the attack is allowed.
        Entity target = interact.m_179603_(sp.m_9236_());
        if (target == null) return;

        Vec3 eye = sp.m_146892_();
        AABB box = getRewoundBoundingBox(sp, target);

        // Clamping each eye coordinate into the box gives the closest point on the box; an eye
        // inside the box yields distance 0.
        double cx = Math.max(box.f_82288_, Math.min(eye.f_82479_, box.f_82291_));
        double cy = Math.max(box.f_82289_, Math.min(eye.f_82480_, box.f_82292_));
        double cz = Math.max(box.f_82290_, Math.min(eye.f_82481_, box.f_82293_));

        double dist = Math.sqrt(
                (eye.f_82479_ - cx) * (eye.f_82479_ - cx) +
                (eye.f_82480_ - cy) * (eye.f_82480_ - cy) +
                (eye.f_82481_ - cz) * (eye.f_82481_ - cz));

        // Fixed limit with no latency or mod allowance, unlike ReachCheck.
        if (dist > MAX_ATTACK_REACH) {
            flag(player, 3);
            requestCancel();
        }
    }

    /**
     * Returns the target's bounding box rewound to account for player ping.
     * Uses ticksAgo = RTT/50ms to look up the rewound position from history.
     */
    private AABB getRewoundBoundingBox(ServerPlayer player, Entity entity) {
        BeansPlayer bp = PacketInterceptor.getBeansPlayer(player);
        if (bp == null) return entity.m_20191_();

        double rttMs = bp.getLatencyTracker().smoothedRttMs();
        // Truncates to whole ticks: 149 ms RTT gives 2 ticks, anything below 50 ms gives 0 and
        // uses the current box.
        int ticksAgo = (int)(rttMs / 50.0);
        if (ticksAgo <= 0) return entity.m_20191_();

        EntityPositionHistory hist = bp.getTrackedEntity(entity.m_19879_());
        if (hist == null) return entity.m_20191_();

        Vec3 rewindPos = hist.getPosition(ticksAgo);
        if (rewindPos == null) return entity.m_20191_();

        AABB currentBB = entity.m_20191_();
        double dx = rewindPos.f_82479_ - entity.m_20185_();
        double dy = rewindPos.f_82480_ - entity.m_20186_();
        double dz = rewindPos.f_82481_ - entity.m_20189_();
        // Box is shifted by the offset between the historic and current position, keeping its
        // current size.
        return currentBB.m_82386_(dx, dy, dz);
    }
}
