/*
 * Counts the movement updates a player spends off the ground. From the fifth such update on, it
 * asks MovementSimulation to validate each one and flags 1 on rejection. Riding, flying, mayFly,
 * instabuild, gliding, levitation and slow falling all end the check before the count is touched.
 * A ground update resets the count to 0. Near-stationary updates and large horizontal moves during
 * pending VelocityCheck velocity also return early, leaving the count unchanged.
 */
package selmezo.checks.movement;

import selmezo.SelmeZo;
import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.simulation.MovementSimulation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class FlightCheck extends Check {

    private final MovementSimulation simulation = new MovementSimulation();
    private final Map<UUID, Integer> airTicks = new ConcurrentHashMap<>();

    public FlightCheck() { super("flight"); }

    @Override
    public void check(BeansPlayer player, Object packet) {
        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        // Skip riding
        if (sp.m_20159_()) return;
        PlayerState state = player.getState();
        if (state.isFlying || state.mayFly || state.instabuild) return;

        if (state.isGliding) return;
        if (state.hasEffect("minecraft:levitation")) return;
        if (state.hasEffect("minecraft:slow_falling")) return;

        if (state.onGround) {
            airTicks.put(player.getUuid(), 0);
            return;
        }

        double horizontal = Math.sqrt(state.dx * state.dx + state.dz * state.dz);
        // Returning here neither counts nor resets, so a player barely moving keeps the airborne
        // count already reached.
        if (horizontal < 0.01 && Math.abs(state.dy) < 0.1) return;

        // Skip large horizontal moves while server velocity is pending
        if (Math.abs(state.dx) > 0.6 || Math.abs(state.dz) > 0.6) {
            VelocityCheck vc = SelmeZo.getInstance().getCheckManager().getCheck(VelocityCheck.class);
            if (vc != null && vc.hasPendingVelocity(player.getUuid())) return;
        }

        // merge stores 1 for a missing key, so the fifth consecutive airborne update is the first
        // one simulated.
        int ticks = airTicks.merge(player.getUuid(), 1, Integer::sum);
        if (ticks < 5) return;

        MovementSimulation.ValidationResult result = simulation.validate(player);
        if (!result.accepted()) flag(player, 1);
    }
}
