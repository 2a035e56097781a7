package selmezo.checks.protocol;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Detects ping spoofing heuristically.
 *
 * <p>Tracks a short history (last 20 samples) of reported latency per player.
 *
 * <p>Spoof indicators:
 * <ul>
 *   <li>Reported ping above 5000ms for many consecutive samples</li>
 *   <li>Single-sample jump of more than 500ms</li>
 *   <li>Reported ping far off the measured round-trip time</li>
 *   <li>Flat ping over time (no variance)</li>
 * </ul>
 */
public class PingSpoofCheck extends Check {

    /**
     * History is capped at 20 samples, oldest removed first.
     */
    private static final int SAMPLE_SIZE      = 20;
    private static final int MAX_CHANGE_MS    = 500;
    /**
     * Standard deviation is computed in ms and scaled by 1000 before comparing with this.
     */
    private static final int MIN_STD_DEV_US   = 50; // microseconds — below this is suspiciously flat
    private static final int MIN_PING_MS      = 1;
    private static final int MAX_PING_MS      = 5000;
    private static final double PING_RATIO_TOLERANCE = 1.0;

    public PingSpoofCheck() { super("pingspoof"); }

    // Circular buffers of last SAMPLE_SIZE ping samples per player
    private final Map<UUID, Deque<Integer>> latencyHistory = new ConcurrentHashMap<>();
    // Wall-clock time of the previous sample per player
    private final Map<UUID, Long> lastPingTime = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> suspicion = new ConcurrentHashMap<>();

    @Override
    public void check(BeansPlayer player, Object packet) {
        // Skip the first 200 ticks after joining
        if (player.getState().tickCount < 200) return;

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;
        // Skip while the server is lagging
        MinecraftServer server = sp.m_20194_();
        // Skips when the value read here exceeds 100.0; a null server does not skip.
        if (server != null && server.m_129903_() > 100.0f) return;

        // Latency value reported for the player's connection
        int clientLatency = player.getServerPlayer().f_8943_;

        Deque<Integer> hist = latencyHistory.computeIfAbsent(player.getUuid(), id -> new ConcurrentLinkedDeque<>());
        long now = System.currentTimeMillis();

        if (clientLatency < 0) clientLatency = 0;
        // Any sample at or under 5000 resets the run, so only unbroken high samples build
        // suspicion.
        if (clientLatency > MAX_PING_MS) suspicion.merge(player.getUuid(), 1, Integer::sum);
        else suspicion.put(player.getUuid(), 0);

        Integer sus = suspicion.get(player.getUuid());
        // Example: 21 high samples in a row flag with 21 / 4 = 5; each later one flags again and
        // returns early.
        if (sus != null && sus > 20) {
            flag(player, sus / 4);
            return;
        }

        // 1. Max change per interval heuristic
        List<Integer> recent = new ArrayList<>(hist);
        if (!recent.isEmpty()) {
            int prev = recent.get(recent.size() - 1);
            int change = Math.abs(clientLatency - prev);
            // Jumps away from a previous value of 10 or less are ignored.
            if (change > MAX_CHANGE_MS && prev > 10) {
                // Example: a 600ms jump flags with 12; capped at 15.
                flag(player, Math.min(15, change / 50));
            }
        }

        // 2. Measured round-trip time vs client-reported ping
        Long lastTime = lastPingTime.get(player.getUuid());
        // A zero latency skips the comparison but still updates the timestamp below.
        if (lastTime != null && clientLatency > 0) {
            double measuredPing = player.getLatencyTracker().smoothedRttMs();
            // Skipped until a round trip has been measured.
            if (measuredPing > MIN_PING_MS && clientLatency > MIN_PING_MS) {
                // Compares reported latency with the measured round-trip time; example: 100 vs
                // 300 gives ratio 3, flag 10.
                double ratio = Math.max(clientLatency, measuredPing)
                             / Math.min(clientLatency, measuredPing);
                if (ratio > 2.0) {
                    flag(player, Math.min(10, (int)((ratio - 1.0) * 5)));
                }
            }
        }
        // Stored every pass that gets this far, including when the comparison was skipped.
        lastPingTime.put(player.getUuid(), now);

        // 3. Record and run variance checks
        hist.addLast(clientLatency);
        if (hist.size() > SAMPLE_SIZE) hist.removeFirst();

        if (hist.size() >= 10) {
            // Check if oscillation is suspiciously flat
            long sum = 0, sumSq = 0;
            for (int p : hist) { sum += p; sumSq += (long)p * p; }
            int n = hist.size();
            double mean = (double) sum / n;
            // Population variance via E[x²] − mean²; clamped below because rounding can make it
            // slightly negative.
            double variance = (double) sumSq / n - mean * mean;
            double stdDev = Math.sqrt(Math.max(0, variance)) * 1000; // convert to microseconds

            if (stdDev < MIN_STD_DEV_US && mean > 50 && mean < 150) {
                // (50 − stdDev) / 100 is under 1 for any stdDev in [0, 50), so this flag's weight
                // is always 0.
                flag(player, Math.min(10, (int)(( MIN_STD_DEV_US - stdDev) / 100)));
            }
        }
    }
}
