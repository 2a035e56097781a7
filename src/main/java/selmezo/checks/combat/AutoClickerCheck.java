/*
 * Flags swings whose timing is both fast and unusually even. Each swing's nanoTime goes into a
 * per-UUID deque holding the latest 40; once 12 are held, the rate over the whole deque is
 * computed and, within 12 to 25 swings per second, the intervals' standard deviation divided by
 * their mean is compared with 0.15. lastFlag limits flags to one per player per second.
 */
package selmezo.checks.combat;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.network.protocol.game.ServerboundSwingPacket;

/**
 * Detects abnormally consistent swing timing (autoclicker bots).
 * Computes CPS and standard deviation of click intervals.
 * Bots typically have extremely regular timing (low stddev) at high CPS.
 * Rate-limited: only flags once per player per second, with VL 1.
 */
public class AutoClickerCheck extends Check {

    private static final int MAX_SAMPLES = 40;
    private static final double MIN_CPS = 8.0;
    private static final double MAX_CPS = 25.0;
    private static final double MAX_STD_DEV_FACTOR = 0.15;

    private final Map<UUID, Deque<Long>> clickTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastFlag = new ConcurrentHashMap<>();

    public AutoClickerCheck() {
        super("autoclicker");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundSwingPacket)) return;

        Deque<Long> clicks = clickTimes.computeIfAbsent(player.getUuid(), k -> new ConcurrentLinkedDeque<>());
        long now = System.nanoTime();

        clicks.addLast(now);
        if (clicks.size() > MAX_SAMPLES) {
            // The oldest timestamp drops so the window covers the most recent 40 swings.
            clicks.pollFirst();
        }

        if (clicks.size() < 12) return;

        long window = now - clicks.peekFirst();
        // n timestamps span n − 1 intervals; 12 swings over 0.8 s give 11 / 0.8 = 13.75 per
        // second.
        double cps = (clicks.size() - 1) / (window / 1_000_000_000.0);

        if (cps < MIN_CPS || cps > MAX_CPS) return;
        // With the line above, only rates from 12 to 25 inclusive go on.
        if (cps < 12.0) return;

        long[] intervals = new long[clicks.size() - 1];
        Long prev = null;
        int idx = 0;
        long sum = 0;
        for (long time : clicks) {
            if (prev != null) {
                intervals[idx] = time - prev;
                sum += intervals[idx];
                idx++;
            }
            prev = time;
        }
        if (intervals.length < 4) return;

        double mean = (double) sum / intervals.length;

        double variance = 0;
        for (long interval : intervals) {
            double diff = interval - mean;
            variance += diff * diff;
        }
        variance /= intervals.length;
        double stdDev = Math.sqrt(variance);
        // Mean 70 ms with deviation 7 ms gives 0.1, under 0.15, so the clicking counts as too
        // regular.
        double relativeStdDev = stdDev / mean;

        if (relativeStdDev < MAX_STD_DEV_FACTOR) {
            Long last = lastFlag.get(player.getUuid());
            // Another flag needs more than one second since the last, each at VL 1; lastFlag
            // changes only when flagging.
            if (last == null || (now - last) > 1_000_000_000L) {
                lastFlag.put(player.getUuid(), now);
                flag(player, 1);
            }
        }
    }
}
