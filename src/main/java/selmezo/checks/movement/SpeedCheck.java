package selmezo.checks.movement;

import selmezo.SelmeZo;
import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.simulation.MovementSimulation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Detects movement speed violations.
 * Quick obvious checks for extreme speeds, then passes to the forward simulation
 * for accurate validation.
 */
public class SpeedCheck extends Check {

    public SpeedCheck() { super("speed"); }

    private final MovementSimulation simulation = new MovementSimulation();
    private final Map<UUID, Long> lastFlag = new ConcurrentHashMap<>();

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();

        double horizontal = Math.sqrt(state.dx * state.dx + state.dz * state.dz);

        // Stationary drift: ignore sub-threshold movement
        if (horizontal < 0.01) return;

        // Quick check: if horizontal movement is absurdly high, flag directly
        if (horizontal > 10.0) {
            flag(player, 20);
            return;
        }

        // Skip if velocity is pending (server knockback + sprint overlap)
        if (Math.abs(state.dx) > 0.6 || Math.abs(state.dz) > 0.6) {
            VelocityCheck vc = SelmeZo.getInstance().getCheckManager().getCheck(VelocityCheck.class);
            if (vc != null && vc.hasPendingVelocity(player.getUuid())) return;
        }

        // Use forward simulation
        MovementSimulation.ValidationResult result = simulation.validate(player);

        if (!result.accepted()) {
            long now = System.nanoTime();
            Long last = lastFlag.get(player.getUuid());
            // At most one speed flag per player every 500 ms; rejected moves within that window
            // are dropped, not queued.
            if (last != null && (now - last) < TimeUnit.MILLISECONDS.toNanos(500)) {
                return;
            }
            lastFlag.put(player.getUuid(), now);

            // Severity based on how far over the limit
            double expected = simulation.getMaxAllowedSpeed(player, state);
            double excess = horizontal / Math.max(expected, 0.01);
            // Severity is 10 times the ratio over the simulated limit, capped at 20, e.g. 0.6
            // against 0.3 gives 20 and 0.33 against 0.3 gives 11.
            int vl = Math.min(20, (int) (excess * 10));
            flag(player, Math.max(vl, 1));
        }
    }
}
