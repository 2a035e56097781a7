// Stand-in for topeatlib's MathUtils (see README: stubs/).
package org.topx.topeatlib.math;

public final class MathUtils {
    private MathUtils() {}

    public static double dist3d(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
