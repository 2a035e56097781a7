/*
 * Counts messages per player and channel in fixed one-second windows and reports whether each new
 * one stays within the limit; reset drops all of a player's counters.
 */
package selmezo.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ModChannelTracker {
    private final Map<UUID, Map<String, ChannelStats>> playerChannels = new ConcurrentHashMap<>();
    private static final long WINDOW_NANOS = 1_000_000_000L;
    private static final int RATE_LIMIT = 200;

    public static class ChannelStats {
        final AtomicInteger count = new AtomicInteger(0);
        volatile long windowStart = System.nanoTime();
    }

    public boolean checkRate(UUID playerId, String channel) {
        // Both levels use computeIfAbsent on concurrent maps, so the first message on a new player
        // or channel creates its counter.
        Map<String, ChannelStats> channels = playerChannels.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>());
        ChannelStats stats = channels.computeIfAbsent(channel, c -> new ChannelStats());
        long now = System.nanoTime();
        // A call after the window expires restarts it at zero and passes uncounted; the next 200
        // calls pass and the 201st counted call in that window fails.
        if (now - stats.windowStart > WINDOW_NANOS) {
            stats.count.set(0);
            stats.windowStart = now;
            return true;
        }
        return stats.count.incrementAndGet() <= RATE_LIMIT;
    }

    public void reset(UUID playerId) {
        playerChannels.remove(playerId);
    }
}
