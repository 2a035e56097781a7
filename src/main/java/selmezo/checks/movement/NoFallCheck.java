package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

/**
 * Detects fall damage avoidance: a client that claims ground while it keeps falling.
 */
public class NoFallCheck extends Check {

    private static final double FALL_THRESHOLD = 3.0;

    public NoFallCheck() {
        super("nofall");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();

        // Only a packet that claims ground can avoid fall damage.
        if (!state.onGround) return;
        if (state.isGliding) return;
        if (state.isFlying) return;
        if (state.isSwimming) return;
        if (state.hasEffect("minecraft:slow_falling")) return;
        if (state.hasEffect("minecraft:levitation")) return;
        if (state.hasEffect("minecraft:dolphins_grace")) return;

        // Skip players with feather falling
        int ff = state.getEnchantmentLevel("minecraft:feather_falling");
        // Any level of feather falling skips the check entirely.
        if (ff > 0) return;

        // Need at least one previous state
        PlayerState prev = player.getHistory().getPrevious();
        if (prev == null) return;

        // Accumulate downward movement over recent history while the player claims ground
        double cumulativeFall = 0;
        for (int i = 0; i < 20; i++) {
            PlayerState p = player.getHistory().get(i);
            PlayerState before = player.getHistory().get(i + 1);
            if (p == null || before == null) break;
            // A landing or a teleport drops once, in the first ground packet. The walk ends there:
            // only ground packets that follow a falling ground packet add to the sum.
            if (!before.onGround || before.y >= before.lastY) break;
            double fallPerTick = -(p.y - p.lastY);
            if (fallPerTick > 0) {
                cumulativeFall += fallPerTick;
            }
        }

        if (cumulativeFall > FALL_THRESHOLD) {
            // Weight is 5 per block past 3, truncated, e.g. a 4.5-block fall gives 7 and a
            // 3.1-block fall gives 0.
            flag(player, (int) ((cumulativeFall - FALL_THRESHOLD) * 5));
        }
    }
}
