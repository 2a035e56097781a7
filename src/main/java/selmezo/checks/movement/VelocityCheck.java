/*
 * Checks that a player actually moves with the knockback the server told it to expect.
 * expectVelocity stores the velocity and a nanoTime stamp for each player, replacing any earlier
 * one. check then decays that velocity by the ticks elapsed and compares it with the movement
 * deltas in the player's state, flagging weak horizontal or upward motion. Entries older than one
 * second are dropped in check, and hasPendingVelocity reports whether one is still fresh.
 */
package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verifies that players respond to velocity packets (knockback).
 * Cheat clients that ignore knockback will fail to apply the displacement.
 */
public class VelocityCheck extends Check {

    /**
     * Horizontal or upward knockback at or below this size is never flagged.
     */
    private static final double VELOCITY_THRESHOLD = 0.03;
    private static final double TAKEN_PCT          = 0.85;

    // Per-player pending expected velocity (dropped once older than 1s)
    private final Map<UUID, TakenVelocity> expected = new ConcurrentHashMap<>();

    public VelocityCheck() { super("velocity"); }

    public void expectVelocity(UUID playerId, double vx, double vy, double vz) {
        expected.put(playerId, new TakenVelocity(vx, vy, vz, System.nanoTime()));
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();

        TakenVelocity tv = expected.get(player.getUuid());
        if (tv == null) return;

        long elapsed = System.nanoTime() - tv.timestamp;
        if (elapsed > 1_000_000_000L) { // >1s stale
            expected.remove(player.getUuid());
            return;
        }

        // Decay the expected velocity per tick: 0.91 in air, 0.6 vertically on ground
        int ticksElapsed = (int) (elapsed / 50_000_000L); // 50ms per tick
        // Only the first five ticks are judged; for example, 120 ms gives tick 2.
        if (ticksElapsed < 0 || ticksElapsed > 4) return;
        
        // For tick 2 this is 0.91^2 = 0.8281, while gf is 0.6^2 = 0.36.
        double friction = Math.pow(0.91, ticksElapsed);
        double gf = Math.pow(0.6, ticksElapsed);
        double expectedVx = tv.vx * friction;
        double expectedVz = tv.vz * friction;
        double expectedVy = tv.vy * (state.onGround ? gf : friction);

        // The 0.001 floor keeps a near-zero expected velocity from dividing by zero.
        double ratioX = Math.abs(state.dx) / Math.max(Math.abs(expectedVx), 0.001);
        double ratioZ = Math.abs(state.dz) / Math.max(Math.abs(expectedVz), 0.001);
        // Downward or zero vertical movement gives ratio 0, so it counts as not taken.
        double ratioY = state.dy >= 0 ? Math.abs(state.dy) / Math.max(Math.abs(expectedVy), 0.001) : 0;

        // If player didn't apply horizontal KB
        if (ratioX < TAKEN_PCT && ratioZ < TAKEN_PCT
                && (Math.abs(tv.vx) > VELOCITY_THRESHOLD || Math.abs(tv.vz) > VELOCITY_THRESHOLD)) {
            // For example, ratios 0.5 and 0.2 give 5 + (1 - 0.5) * 20 = 15, capped at 20.
            int vl = Math.min(20, 5 + (int) ((1.0 - Math.max(ratioX, ratioZ)) * 20));
            flag(player, Math.max(vl, 1));
        } else if (ratioY < TAKEN_PCT && tv.vy > VELOCITY_THRESHOLD) {
            // With no upward movement this is 5 + 20 = 25, and no cap applies.
            flag(player, 5 + (int) ((1.0 - ratioY) * 20));
        }
    }

    public boolean hasPendingVelocity(UUID playerId) {
        TakenVelocity tv = expected.get(playerId);
        if (tv == null) return false;
        long elapsed = System.nanoTime() - tv.timestamp;
        // Unlike check, this leaves a stale entry in the map.
        return elapsed <= 1_000_000_000L;
    }

    private record TakenVelocity(double vx, double vy, double vz, long timestamp) {}
}
