/*
 * Flags players whose item-use-on packets arrive too close together, tracked per player UUID. A
 * gap under 30 ms since the previous packet raises a consecutive-violation counter, flags with
 * that counter capped at 20, and still records the time. Any slower packet resets the counter and
 * joins a 200 ms burst window, where more than four entries flag.
 */
package selmezo.checks.world;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;

public class FastPlaceCheck extends Check {

    private static final long MIN_PLACE_INTERVAL_NANOS = 30_000_000L;
    private static final long BURST_WINDOW_NANOS = 200_000_000L;
    private static final int MAX_PLACES_PER_BURST = 4;

    private final Map<UUID, PlayerTracker> trackers = new ConcurrentHashMap<>();

    public FastPlaceCheck() {
        super("fastplace");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundUseItemOnPacket)) return;
        UUID uuid = player.getUuid();
        long now = System.nanoTime();
        PlayerTracker tr = trackers.computeIfAbsent(uuid, k -> new PlayerTracker());

        long prev = tr.lastPlaceTime;
        // A prev of 0 means no earlier packet, so a player's first packet is never treated as too
        // fast.
        if (prev != 0L && (now - prev) < MIN_PLACE_INTERVAL_NANOS) {
            int v = tr.violations.incrementAndGet();
            flag(player, Math.min(20, v));
            this.requestCancel();
            // Recording the time even when flagged keeps the gap measured from the latest packet,
            // so a steady fast stream keeps flagging.
            tr.lastPlaceTime = now;
            tr.placeTimes.addLast(now);
            tr.placeTimes.removeIf(t -> now - t > BURST_WINDOW_NANOS);
            return;
        }
        tr.violations.set(0);

        tr.placeTimes.addLast(now);
        tr.placeTimes.removeIf(t -> now - t > BURST_WINDOW_NANOS);
        if (tr.placeTimes.size() > MAX_PLACES_PER_BURST) {
            // The weight is the full window size rather than the excess: five packets in 200 ms
            // flag with 5, and ten or more flag with 10.
            flag(player, Math.min(10, tr.placeTimes.size()));
            this.requestCancel();
        }
        tr.lastPlaceTime = now;
    }

    private static class PlayerTracker {
        /**
         * Volatile so a write made while handling one packet is visible to the read on the next
         * packet, whichever thread handles it.
         */
        volatile long lastPlaceTime;
        final Deque<Long> placeTimes = new ConcurrentLinkedDeque<>();
        final AtomicInteger violations = new AtomicInteger();
    }
}
