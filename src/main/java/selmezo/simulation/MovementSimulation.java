package selmezo.simulation;

import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One forward step of vanilla movement: from the previous move and the player's state, the
 * largest horizontal and upward step the game allows for the latest move.
 */
public class MovementSimulation {

    /** Momentum kept per tick: block friction 0.6 times air drag 0.91 on ground, 0.91 in air. */
    private static final double GROUND_FRICTION = 0.546;
    private static final double AIR_FRICTION = 0.91;
    /** Push per tick from the movement keys, walking and sprinting. */
    private static final double GROUND_ACCEL = 0.1;
    private static final double GROUND_ACCEL_SPRINT = 0.13;
    private static final double AIR_ACCEL = 0.02;
    private static final double AIR_ACCEL_SPRINT = 0.026;
    /** Extra horizontal speed on the tick a sprint jump leaves the ground. */
    private static final double SPRINT_JUMP_BOOST = 0.2;
    private static final double SNEAK_FACTOR = 0.3;
    private static final double SPEED_PER_LEVEL = 0.2;
    private static final double JUMP_VELOCITY = 0.42;
    private static final double JUMP_BOOST_PER_LEVEL = 0.1;
    private static final double GRAVITY = 0.08;
    private static final double VERTICAL_DRAG = 0.98;
    private static final double TOLERANCE = 0.03;

    /**
     * Built on first use: checks are created before the registry scan it reads.
     */
    private PossibilityMap possibilities;

    public record ValidationResult(boolean accepted) {}

    public ValidationResult validate(BeansPlayer player) {
        PlayerState state = player.getState();
        // Flight, gliding and modded movement effects follow rules this step does not model.
        if (state.isFlying || state.isGliding || possibilities().hasMovementModifyingEffect(player)) {
            return new ValidationResult(true);
        }
        double horizontal = Math.sqrt(state.dx * state.dx + state.dz * state.dz);
        // Both bounds get the same 0.03 slack, and the move fails if either one is exceeded.
        boolean accepted = horizontal <= getMaxAllowedSpeed(player, state) + TOLERANCE
                && state.dy <= maxRise(player, state) + TOLERANCE;
        return new ValidationResult(accepted);
    }

    /**
     * The horizontal distance per tick allowed for state: the previous move's momentum after
     * friction plus this tick's push, and never less than steady walking or sprinting on ground.
     */
    public double getMaxAllowedSpeed(BeansPlayer player, PlayerState state) {
        PlayerState prev = player.getHistory().getPrevious();
        // With no previous move, the player counts as coming from the ground with no momentum,
        // which leaves only the ground floor below.
        boolean fromGround = prev == null || prev.onGround;
        double groundAccel = state.isSprinting ? GROUND_ACCEL_SPRINT : GROUND_ACCEL;
        double carried = prev == null ? 0
                : Math.sqrt(prev.dx * prev.dx + prev.dz * prev.dz) * (fromGround ? GROUND_FRICTION : AIR_FRICTION);
        double limit;
        if (fromGround) {
            // The floor is the steady speed at which friction removes what the push adds: 0.1 / (1
            // - 0.546) ≈ 0.220 walking and 0.13 / 0.454 ≈ 0.286 sprinting.
            limit = Math.max(carried + groundAccel, groundAccel / (1 - GROUND_FRICTION));
            // This applies only when the previous move was on ground, so the boost counts once, on
            // the tick a sprint jump takes off.
            if (!state.onGround && state.dy > 0 && state.isSprinting) limit += SPRINT_JUMP_BOOST;
        } else {
            limit = carried + (state.isSprinting ? AIR_ACCEL_SPRINT : AIR_ACCEL);
        }
        if (state.isSneaking) limit *= SNEAK_FACTOR;
        // Speed scales after sneaking. Level 2 gives 1 + 0.2 × 2 = 1.4 times the limit.
        return limit * (1 + SPEED_PER_LEVEL * effectLevel(state, "minecraft:speed"));
    }

    /**
     * A jump leaves the ground at up to 0.42 plus 0.1 per Jump Boost level; in the air the
     * vertical speed is the previous one less gravity, times drag. Standing moves are not bound.
     */
    private double maxRise(BeansPlayer player, PlayerState state) {
        if (state.onGround) return Double.MAX_VALUE;
        PlayerState prev = player.getHistory().getPrevious();
        if (prev == null || prev.onGround) {
            return JUMP_VELOCITY + JUMP_BOOST_PER_LEVEL * effectLevel(state, "minecraft:jump_boost");
        }
        // For example, a take-off at dy 0.42 allows (0.42 - 0.08) × 0.98 ≈ 0.333 on the next tick.
        return (prev.dy - GRAVITY) * VERTICAL_DRAG;
    }

    private PossibilityMap possibilities() {
        if (possibilities == null) possibilities = new PossibilityMap();
        return possibilities;
    }

    /**
     * The effect's level (amplifier + 1), or 0 when the player does not have it.
     */
    private static int effectLevel(PlayerState state, String effectId) {
        ResourceLocation id = new ResourceLocation(effectId);
        // The first effect whose registry key equals the id decides the level.
        for (MobEffectInstance effect : state.effects) {
            if (id.equals(ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()))) return effect.m_19564_() + 1;
        }
        return 0;
    }
}
