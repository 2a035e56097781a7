// Stand-in for topeatlib's FastMath (see README: stubs/).
package org.topx.topeatlib.math;

public final class FastMath {
    private static volatile boolean enabled;

    private FastMath() {}

    public static void enable() { enabled = true; }

    public static int floor(double v) {
        if (!enabled) return (int) Math.floor(v);
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
