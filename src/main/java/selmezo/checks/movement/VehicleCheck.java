/*
 * Checks a riding player's horizontal speed, computed from the state deltas, against a limit for
 * the vehicle's entity type. It only acts when m_20202_ returns a vehicle, and it ignores speeds
 * under 0.01. Above 1.5 it flags 10 at once without looking up a type. Otherwise
 * getVehicleMaxSpeed picks a limit, and any speed above that limit flags 5. Every per-type limit
 * is below 1.5, so each type has a band between its limit and 1.5 that flags at weight 5.
 */
package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Validates movement while riding vehicles (boats, carts, pigs, horses).
 */
public class VehicleCheck extends Check {

    private static final double BOAT_MAX = 0.7;
    private static final double MINECART_MAX = 0.6;
    private static final double HORSE_MAX = 0.7;
    private static final double DONKEY_MULE_MAX = 0.4;
    private static final double PIG_MAX = 0.35;
    private static final double STRIDER_MAX = 0.45;
    private static final double OTHER_VEHICLE_MAX = 0.5;
    private static final double HARD_VEHICLE_CAP = 1.5;

    public VehicleCheck() {
        super("vehicle");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        Entity vehicle = sp.m_20202_();
        if (vehicle == null) return;

        PlayerState state = player.getState();
        double horizontal = Math.sqrt(state.dx * state.dx + state.dz * state.dz);

        // Stationary or near-stationary: ignore
        if (horizontal < 0.01) return;

        // Hard cap for all vehicles  something is very wrong
        if (horizontal > HARD_VEHICLE_CAP) {
            flag(player, 10);
            return;
        }

        // Example: 0.6 on a type mapped to PIG_MAX (0.35) flags 5, while 0.6 on a MINECART_MAX
        // type is not above 0.6 and passes.
        double maxSpeed = getVehicleMaxSpeed(vehicle);
        if (horizontal > maxSpeed) {
            flag(player, 5);
        }
    }

    /**
     * Compares the entity type by identity against fixed EntityType fields in order, and the first
     * match wins. Any type not listed gets OTHER_VEHICLE_MAX, 0.5.
     */
    private double getVehicleMaxSpeed(Entity vehicle) {
        EntityType<?> type = vehicle.m_6095_();

        if (type == EntityType.f_20552_ || type == EntityType.f_217016_) {
            return BOAT_MAX;
        }
        if (type == EntityType.f_20469_ || type == EntityType.f_20470_
                || type == EntityType.f_20472_ || type == EntityType.f_20473_
                || type == EntityType.f_20475_) {
            return MINECART_MAX;
        }
        if (type == EntityType.f_20457_ || type == EntityType.f_20525_
                || type == EntityType.f_20502_) {
            return HORSE_MAX;
        }
        if (type == EntityType.f_20560_ || type == EntityType.f_20503_) { // DONKEY, MULE
            return DONKEY_MULE_MAX;
        }
        if (type == EntityType.f_20510_) {
            return PIG_MAX;
        }
        if (type == EntityType.f_20482_) {
            return STRIDER_MAX;
        }

        return OTHER_VEHICLE_MAX;
    }
}
