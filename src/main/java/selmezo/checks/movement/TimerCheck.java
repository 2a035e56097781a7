/*
 * Measures how fast a player sends ServerboundMovePlayerPacket. Each arrival is stamped with
 * System.nanoTime in a per-player deque, and stamps older than 1.5 s are dropped. Once at least 10
 * remain, the rate is computed over the span from the oldest stamp and compared with 20 per
 * second, scaled up by smoothed RTT. A latency spike skips the packet before it is stamped.
 */
package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.LatencyTracker;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Detects game speed manipulation through packet timing analysis.
 * This check compares the rate of received movement packets during a sliding window
 * against the expected rate, flagging sustained anomalies.
 */
public class TimerCheck extends Check {

    public TimerCheck() { super("timer"); }

    private static final long WINDOW_NANOS = 1_500_000_000L; // 1.5 sec
    private static final int EXPECTED_PACKETS = 20;
    private static final double MAX_RATIO = 2.5;
    /**
     * MIN_PACKETS is compared against the deque size, so 9 stamps are not enough to judge.
     */
    private static final double MIN_PACKETS = 10;

    // Rolling window of packet timestamps
    private final Map<UUID, Deque<Long>> packetTimes = new ConcurrentHashMap<>();

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundMovePlayerPacket)) return;

        LatencyTracker latency = player.getLatencyTracker();
        if (latency.isSpike()) return;

        Deque<Long> times = packetTimes.computeIfAbsent(player.getUuid(), id -> new ConcurrentLinkedDeque<>());
        long now = System.nanoTime();
        times.addLast(now);

        // Prune old entries
        Long oldest;
        while ((oldest = times.peekFirst()) != null && (now - oldest) > WINDOW_NANOS) {
            times.pollFirst();
        }

        oldest = times.peekFirst();
        if (oldest == null || times.size() < MIN_PACKETS) return;

        long windowActual = now - oldest;
        double windowSeconds = windowActual / 1_000_000_000.0;
        // The stamps bound size-1 intervals. The 0.05 s floor keeps a burst of stamps with almost
        // no spread from dividing by near zero.
        double packetsPerSecond = (times.size() - 1) / Math.max(windowSeconds, 0.05);
        // Example: RTT 100 ms gives 20 × 1.2 = 24 expected. Then 31 stamps over 0.5 s give 60 per
        // second, a ratio of 2.5, which is not above MAX_RATIO.
        double expected = EXPECTED_PACKETS * (1 + (latency.smoothedRttMs() / 1000.0) * 2);
        double ratio = packetsPerSecond / expected;

        if (ratio > MAX_RATIO) {
            ServerPlayer sp = player.getServerPlayer();
            if (sp != null && sp.m_21255_()) return;
            // Example: a ratio of 3.0 flags (3.0 − 1.0) × 20 = 40. A player for whom m_21255_ is
            // true is not flagged.
            flag(player, (int) ((ratio - 1.0) * 20));
        }

        // prevent unbounded growth
        if (times.size() > 100) {
            times.clear();
            times.add(now);
        }
    }
}
