/*
 * Keeps the last 100 positions and velocities of one entity in parallel ring arrays. The arrays
 * are indexed by a push count that keeps growing, and ticksAgo 0 is the latest push.
 */
package selmezo.core;

import net.minecraft.world.phys.Vec3;

public class EntityPositionHistory {

    private static final int MAX_SNAPSHOTS = 100;

    private final double[] x = new double[MAX_SNAPSHOTS];
    private final double[] y = new double[MAX_SNAPSHOTS];
    private final double[] z = new double[MAX_SNAPSHOTS];
    private final double[] dx = new double[MAX_SNAPSHOTS];
    private final double[] dy = new double[MAX_SNAPSHOTS];
    private final double[] dz = new double[MAX_SNAPSHOTS];
    private int count = 0;

    public EntityPositionHistory() {}

    public void push(double ex, double ey, double ez, double edx, double edy, double edz) {
        // Once count reaches Integer.MAX_VALUE, further pushes are ignored, which keeps the count
        // from wrapping negative.
        if (count == Integer.MAX_VALUE) return;
        int idx = count % MAX_SNAPSHOTS;
        x[idx] = ex; y[idx] = ey; z[idx] = ez;
        dx[idx] = edx; dy[idx] = edy; dz[idx] = edz;
        count++;
    }

    public Vec3 getPosition(int ticksAgo) {
        if (ticksAgo < 0 || ticksAgo >= Math.min(count, MAX_SNAPSHOTS) || count == 0) return null;
        // With count 105, ticksAgo 0 reads slot 4 and ticksAgo 99 reads slot 5, the oldest entry
        // kept.
        int idx = (count - 1 - ticksAgo) % MAX_SNAPSHOTS;
        return new Vec3(x[idx], y[idx], z[idx]);
    }

    public Vec3 getVelocity(int ticksAgo) {
        if (ticksAgo < 0 || ticksAgo >= Math.min(count, MAX_SNAPSHOTS) || count == 0) return null;
        int idx = (count - 1 - ticksAgo) % MAX_SNAPSHOTS;
        return new Vec3(dx[idx], dy[idx], dz[idx]);
    }

    public int size() { return Math.min(count, MAX_SNAPSHOTS); }

    /**
     * Only count is reset. Old slots keep their values, but the range checks make them
     * unreachable.
     */
    public void clear() { count = 0; }
}
