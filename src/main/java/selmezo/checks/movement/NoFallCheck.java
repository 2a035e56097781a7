package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

/**
 * Detects fall damage avoidance.
 */
public class NoFallCheck extends Check {

    private static final double FALL_THRESHOLD = 3.0;

    public NoFallCheck() {
        super("nofall");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();

        if (state.onGround) return;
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

        // Accumulate downward movement over recent history, discarding it if the player touched ground
        double cumulativeFall = 0;
        for (int i = 0; i < 20; i++) {
            PlayerState p = player.getHistory().get(i);
            if (p == null) break;
            // History is walked until ground is found; touching ground inside the last 20 entries
            // discards the whole sum, so only falls with no landing in that range can flag.
            if (p.onGround) {
                // Reset when player was on ground
                cumulativeFall = 0;
                break;
            }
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
