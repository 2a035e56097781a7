/*
 * Checks block placements from item-use-on packets for burst rate and reach, tracked per player
 * UUID. Each packet's time and target position are queued, times older than 500 ms are dropped,
 * and positions are trimmed to the same count. More than eight placements in the window flag and
 * cancel. Otherwise the distance from an estimated eye point to the target block centre is checked
 * against a 6-block reach, and mid-range placements at a steep pitch get a smaller flag.
 */
package selmezo.checks.world;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

import java.util.Deque;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;

public class ScaffoldCheck extends Check {

    private static final double MAX_PLACEMENT_ANGLE = 75.0;
    private static final double MAX_REACH = 6.0;
    private static final long INSTANT_BUNKER_WINDOW_NANOS = 500_000_000L;
    private static final int MAX_PLACES_PER_WINDOW = 8;

    public ScaffoldCheck() {
        super("scaffold");
    }

    private final Map<UUID, PlayerTracker> trackers = new ConcurrentHashMap<>();

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundUseItemOnPacket place)) return;

        UUID uuid = player.getUuid();
        long now = System.nanoTime();
        PlayerTracker tr = trackers.computeIfAbsent(uuid, k -> new PlayerTracker());

        tr.placeTimes.addLast(now);
        tr.placePositions.add(place.m_134706_().m_82425_());

        tr.placeTimes.removeIf(t -> now - t > INSTANT_BUNKER_WINDOW_NANOS);
        while (tr.placePositions.size() > tr.placeTimes.size()) tr.placePositions.remove();

        if (tr.placeTimes.size() > MAX_PLACES_PER_WINDOW) {
            // Example: 11 placements in the window flag with 11 - 8 = 3.
            flag(player, Math.min(10, tr.placeTimes.size() - MAX_PLACES_PER_WINDOW));
            this.requestCancel();
            return;
        }

        PlayerState state = player.getState();
        double bx = place.m_134706_().m_82425_().m_123341_() + 0.5;
        double by = place.m_134706_().m_82425_().m_123342_() + 0.5;
        double bz = place.m_134706_().m_82425_().m_123343_() + 0.5;
        double dx = bx - state.x;
        // The eye is taken to be 1.6 above the recorded y.
        double dy = by - (state.y + 1.6);
        double dz = bz - state.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        if (dist > MAX_REACH) {
            int sc = tr.suspiciousCount.incrementAndGet();
            // Only the third and later consecutive out-of-reach placements flag. Example: at
            // distance 7.0 with a count of 3, the weight is (7.0 - 6.0) * 5 + 3 = 8.
            if (sc > 2) {
                flag(player, (int) ((dist - MAX_REACH) * 5 + sc));
                this.requestCancel();
            }
            return;
        }
        // A placement within reach ends the out-of-reach streak.
        tr.suspiciousCount.set(0);

        // Example: distance 5.0 with pitch above 75 flags with (5.0 - 3.0) * 3 = 6, truncated to
        // int; this branch does not cancel.
        if (dist > 3.0 && state.pitch > MAX_PLACEMENT_ANGLE) {
            flag(player, (int) ((dist - 3.0) * 3));
        }
    }

    private static class PlayerTracker {
        final Deque<Long> placeTimes = new ConcurrentLinkedDeque<>();
        final Queue<BlockPos> placePositions = new ConcurrentLinkedDeque<>();
        final AtomicInteger suspiciousCount = new AtomicInteger();
    }
}
