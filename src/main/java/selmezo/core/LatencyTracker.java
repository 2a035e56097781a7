/*
 * Wraps the library latency tracker by feeding it round-trip samples in nanoseconds and passing
 * through its averages and spike checks. It also stores the last transaction id separately.
 */
package selmezo.core;

public class LatencyTracker {

    private final org.topx.topeatlib.concurrent.LatencyTracker inner;
    /**
     * Changed only through the setter and never derived from the recorded samples.
     */
    private long lastTransactionId;

    public LatencyTracker() {
        this.inner = new org.topx.topeatlib.concurrent.LatencyTracker();
        this.lastTransactionId = 0;
    }

    public void recordRtt(long rttNanos) {
        inner.addSample(rttNanos);
    }

    public long smoothedRttNanos() { return inner.getAverageNanos(); }
    public double smoothedRttMs() { return inner.getAverageMs(); }
    public boolean isSpike() { return inner.isSpike(); }
    public boolean isPlayerLagging() { return inner.isLagging(150.0, 2.5); }

    public long getLastTransactionId() { return lastTransactionId; }
    public void setLastTransactionId(long id) { this.lastTransactionId = id; }
}
