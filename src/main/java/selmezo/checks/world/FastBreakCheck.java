/*
 * Flags players who start breaking blocks too quickly, using a tracker per player UUID. Each
 * start-destroy action is first checked against a one-second cooldown on the same block position.
 * It is then added to a sliding one-second window of start times, and more than 15 entries flag
 * with the excess, capped at 10. The per-position map is wiped once it grows past 1000 entries.
 */
package selmezo.checks.world;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;

public class FastBreakCheck extends Check {

    private static final long SAME_BLOCK_COOLDOWN_NANOS = 1_000_000_000L;
    private static final long GLOBAL_WINDOW_NANOS = 1_000_000_000L;
    private static final int MAX_BREAKS_PER_WINDOW = 15;

    private final Map<UUID, PerPlayerTracker> trackers = new ConcurrentHashMap<>();

    public FastBreakCheck() {
        super("fastbreak");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundPlayerActionPacket action)) return;
        if (action.m_134285_() != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) return;

        UUID uuid = player.getUuid();
        long now = System.nanoTime();
        PerPlayerTracker tr = trackers.computeIfAbsent(uuid, k -> new PerPlayerTracker());

        BlockPos pos = action.m_134281_();
        Long prev = tr.lastBreakTimeByPos.get(pos);
        // A repeat within the cooldown returns before anything is recorded, so the blocked attempt
        // neither refreshes that position's timestamp nor counts toward the window.
        if (prev != null && (now - prev) < SAME_BLOCK_COOLDOWN_NANOS) {
            flag(player, 2);
            this.requestCancel();
            return;
        }

        tr.lastBreakTimeByPos.put(pos, now);
        tr.breakTimes.addLast(now);

        // Entries older than one second are pruned after appending, so the window count always
        // includes the current action.
        tr.breakTimes.removeIf(t -> now - t > GLOBAL_WINDOW_NANOS);

        if (tr.breakTimes.size() > MAX_BREAKS_PER_WINDOW) {
            // Example: 18 starts in the window give 18 - 15 = 3, while 40 starts give 25, which is
            // capped to 10.
            int vl = Math.min(10, tr.breakTimes.size() - MAX_BREAKS_PER_WINDOW);
            flag(player, vl);
            this.requestCancel();
        }

        // Keep map small
        if (tr.lastBreakTimeByPos.size() > 1000) {
            // Clearing drops every cooldown timestamp at once, so the first repeat on any earlier
            // position after a wipe passes the cooldown test.
            tr.lastBreakTimeByPos.clear();
        }
    }

    private static class PerPlayerTracker {
        final Map<BlockPos, Long> lastBreakTimeByPos = new ConcurrentHashMap<>();
        final Deque<Long> breakTimes = new ConcurrentLinkedDeque<>();
    }
}
