/*
 * Holds one player's violation level for each check as atomic counters in a concurrent map, so
 * callers on different threads can add, reset and decay levels without locking.
 */
package selmezo.punishment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ViolationTracker {

    private final Map<String, AtomicInteger> violations = new ConcurrentHashMap<>();

    public int add(String check, int amount) {
        // Creates the counter at 0 on first use and returns the check's new level. A negative
        // amount lowers it.
        return violations.computeIfAbsent(check, c -> new AtomicInteger()).addAndGet(amount);
    }

    public int get(String check) {
        var v = violations.get(check);
        return v != null ? v.get() : 0;
    }

    public int total() {
        return violations.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    /**
     * Sets the level to zero but keeps the entry; getViolations hides it until it rises again.
     */
    public void reset(String check) {
        var v = violations.get(check);
        if (v != null) v.set(0);
    }

    public void resetAll() {
        violations.clear();
    }

    public Map<String, Integer> getViolations() {
        // Only positive levels are copied. The order follows the concurrent map's iteration, not
        // the order in which checks were first flagged.
        Map<String, Integer> result = new LinkedHashMap<>();
        for (var entry : violations.entrySet()) {
            int val = entry.getValue().get();
            if (val > 0) result.put(entry.getKey(), val);
        }
        return result;
    }

    public void decay(int amount) {
        for (var entry : violations.entrySet()) {
            // One atomic update, so a reset between reading and lowering cannot go below zero
            entry.getValue().updateAndGet(current -> current > 0 ? current - Math.min(amount, current) : current);
        }
    }

    public void decayAll(int amount) {
        // Same as decay; the tracker has no finer grouping to decay separately.
        decay(amount);
    }
}
