// Stand-in for topeatlib's LagMonitor (see README: stubs/), written from SelmeZo's calls: tick() is
// called from the server tick, shouldSkipChecks() says whether the server is ticking too slowly.
package org.topx.topeatlib.concurrent;

public class LagMonitor {
    /** Calls remembered; fewer than this is too little to tell. */
    private static final int WINDOW = 40;
    /** A gap between calls longer than this counts as a slow one. */
    private static final long SLOW_GAP_NANOS = 100_000_000L;

    private final long[] gaps = new long[WINDOW];
    private int next;
    private boolean full;
    private long last;

    public synchronized void tick() {
        long now = System.nanoTime();
        if (last != 0) {
            gaps[next] = now - last;
            next = (next + 1) % WINDOW;
            full |= next == 0;
        }
        last = now;
    }

    /** True when at least half of the recent gaps were slow, so a single stall is not lag. */
    public synchronized boolean shouldSkipChecks() {
        if (!full) return false;
        int slow = 0;
        for (long gap : gaps) if (gap > SLOW_GAP_NANOS) slow++;
        return slow >= WINDOW / 2;
    }
}
