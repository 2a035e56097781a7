// Stand-in for topeatlib's LatencyTracker (see README: stubs/): a window of round-trip samples.
package org.topx.topeatlib.concurrent;

public class LatencyTracker {
    private static final int WINDOW = 20;

    private final long[] samples = new long[WINDOW];
    private int count;

    public synchronized void addSample(long nanos) { samples[count++ % WINDOW] = nanos; }

    public synchronized long getAverageNanos() {
        int n = Math.min(count, WINDOW);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += samples[i];
        return sum / n;
    }

    public double getAverageMs() { return getAverageNanos() / 1_000_000.0; }

    /** The latest sample is more than twice the average. */
    public synchronized boolean isSpike() {
        return count > 1 && samples[(count - 1) % WINDOW] > 2 * getAverageNanos();
    }

    /** The average is above thresholdMs, or the latest sample is above factor times the average. */
    public synchronized boolean isLagging(double thresholdMs, double factor) {
        if (count == 0) return false;
        double latestMs = samples[(count - 1) % WINDOW] / 1_000_000.0;
        return getAverageMs() > thresholdMs || latestMs > getAverageMs() * factor;
    }
}
