/*
 * Exercises the nofall, timer, velocity, elytra, speed and vehicle checks by feeding move, command
 * and item packets through TestServer and reading per-check VL. Most tests join a fresh named
 * player through joinStill, which sends two moves at the origin so later moves are measured from
 * (0, 64, 0) rather than from the spawn at (0.5, 64, 0.5). All moves of a case run inside one
 * onServer call, and the VL snapshots come back as an int array that is asserted outside it.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.move;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.pause;
import static selmezo.TestServer.spawn;
import static selmezo.TestServer.vl;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fall, timer, knockback, elytra and vehicle checks on move packets. */
class MovementChecksTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuiet();
    }

    /** A new player's first moves, from which the next are measured. */
    private static ServerPlayer joinStill(String name) {
        ServerPlayer player = TestServer.join(name);
        TestServer.run(() -> {
            move(player, 0, 64, 0, true);
            move(player, 0, 64, 0, true);
        });
        return player;
    }

    @Test
    void aFirstStepIsMeasuredFromTheSpawn() {
        ServerPlayer player = TestServer.join("Stepper");
        int[] vls = onServer(() -> {
            // The first step is 0.2 from the spawn and passes; the second covers a full block on
            // claimed ground and must raise speed.
            move(player, 0.7, 64, 0.5, true);
            int first = TestServer.totalVl(player);
            move(player, 1.7, 64, 0.5, true);
            return new int[]{first, vl(player, "speed")};
        });
        assertEquals(0, vls[0], "0.2 blocks from the spawn at (0.5, 64, 0.5)");
        assertTrue(vls[1] > 0, "1.0 block on ground");
    }

    @Test
    void aFallThatClaimsGroundIsNoFall() {
        ServerPlayer player = joinStill("Faller");
        int[] vls = onServer(() -> {
            move(player, 0, 66, 0, false);
            move(player, 0, 64, 0, true);
            int landed = vl(player, "nofall");
            move(player, 0, 84, 0, false);
            // Forty steps of 0.5 take y from 84 down to 84 - 20 = 64, and ground is claimed only
            // on the fortieth step, so this is a real landing.
            for (int i = 1; i <= 40; i++) move(player, 0, 84 - 0.5 * i, 0, i == 40);
            int fell = vl(player, "nofall");
            move(player, 0, 84, 0, false);
            // Here every one of the ten 0.5 steps claims ground while y is still dropping, from
            // 83.5 down to 79, and that is what nofall must flag.
            for (int i = 1; i <= 10; i++) move(player, 0, 84 - 0.5 * i, 0, true);
            return new int[]{landed, fell, vl(player, "nofall")};
        });
        assertEquals(0, vls[0], "two blocks, then ground");
        assertEquals(0, vls[1], "twenty blocks in the air, then ground");
        assertTrue(vls[2] > 0, "falling five blocks on claimed ground");
    }

    @Test
    void movesMuchFasterThanTwentyASecondAreTimer() {
        ServerPlayer player = joinStill("Timer");
        int[] vls = onServer(() -> {
            // Twelve moves 50 ms apart match the normal 20 a second. The thirty that follow have
            // no pause between them, so they arrive as a burst.
            for (int i = 0; i < 12; i++) {
                move(player, 0, 64, 0, true);
                pause(50);
            }
            int steady = vl(player, "timer");
            for (int i = 0; i < 30; i++) move(player, 0, 64, 0, true);
            return new int[]{steady, vl(player, "timer")};
        });
        assertEquals(0, vls[0]);
        assertTrue(vls[1] > 0);
    }

    @Test
    void knockbackThatTheNextMoveIgnoresIsVelocity() {
        ServerPlayer player = joinStill("Knocked");
        int[] vls = onServer(() -> {
            // The motion packet passed to m_9829_ announces 0.5 sideways and 0.4 up, and the next
            // move follows it exactly, so velocity stays 0.
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player.m_19879_(), new Vec3(0.5, 0.4, 0)));
            move(player, 0.5, 64.4, 0, false);
            int taken = vl(player, "velocity");
            // The second motion arrives while the player already stands at (0.5, 64.4). Repeating
            // that position is a move of zero against 0.5 and 0.4 expected, which gives the 20
            // asserted.
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player.m_19879_(), new Vec3(0.5, 0.4, 0)));
            move(player, 0.5, 64.4, 0, false);
            return new int[]{taken, vl(player, "velocity")};
        });
        assertEquals(0, vls[0]);
        assertEquals(20, vls[1]);
    }

    @Test
    void elytraFlagsGlidingWithoutOneTooFastAndRisingUnboosted() {
        ServerPlayer wingless = joinStill("Wingless");
        ServerPlayer pilot = joinStill("Pilot");
        var glide = new ServerboundPlayerCommandPacket(ServerboundPlayerCommandPacket.Action.START_FALL_FLYING);
        int[] vls = onServer(() -> {
            // The wingless player starts gliding with nothing in slot 2 of f_35975_; the pilot
            // gets Items.f_42741_ there before sending the same command.
            wingless.f_8906_.handlePlayerCommand(glide);
            pilot.m_150109_().f_35975_.set(2, new ItemStack(Items.f_42741_, 1));
            pilot.f_8906_.handlePlayerCommand(glide);
            int equipped = vl(pilot, "elytra");
            // Going from x 0 to 3 in one move gives 10. Rising 0.6 on the next move adds 5, for a
            // total of 15.
            move(pilot, 3, 64, 0, false);
            int fast = vl(pilot, "elytra");
            move(pilot, 3.5, 64.6, 0, false);
            int rising = vl(pilot, "elytra");
            // After using Items.f_42688_ from slot 0 of f_35974_, a further 0.6 rise adds nothing,
            // so the total stays at 15.
            pilot.m_150109_().f_35974_.set(0, new ItemStack(Items.f_42688_, 1));
            pilot.f_8906_.handleUseItem(new ServerboundUseItemPacket());
            move(pilot, 4, 65.2, 0, false);
            return new int[]{vl(wingless, "elytra"), equipped, fast, rising, vl(pilot, "elytra")};
        });
        assertEquals(20, vls[0], "no elytra");
        assertEquals(0, vls[1]);
        assertEquals(10, vls[2], "3 blocks a tick");
        assertEquals(15, vls[3], "rising 0.6 with no firework");
        assertEquals(15, vls[4], "rising right after a firework");
    }

    @Test
    void landingEndsTheGlide() {
        ServerPlayer pilot = TestServer.join("Lander");
        int[] vls = onServer(() -> {
            pilot.m_150109_().f_35975_.set(2, new ItemStack(Items.f_42741_, 1));
            pilot.f_8906_.handlePlayerCommand(new ServerboundPlayerCommandPacket(ServerboundPlayerCommandPacket.Action.START_FALL_FLYING));
            // One glide step, then a landing. Once slot 2 is emptied, the 1.0 block move on ground
            // is judged as walking: speed rises and elytra stays 0.
            move(pilot, 1.5, 64.2, 0.5, false);
            move(pilot, 1.6, 64, 0.5, true);
            pilot.m_150109_().f_35975_.set(2, ItemStack.f_41583_);
            move(pilot, 2.6, 64, 0.5, true);
            return new int[]{vl(pilot, "speed"), vl(pilot, "elytra")};
        });
        assertTrue(vls[0] > 0, "1.0 block on ground after landing");
        assertEquals(0, vls[1], "landed, with the elytra taken off");
    }

    @Test
    void ridingFasterThanTheVehicleAllows() {
        ServerPlayer boater = joinStill("Boater");
        ServerPlayer pigRider = joinStill("PigRider");
        // Both vehicles spawn at the origin, where the riders already stand after joinStill.
        var boat = spawn(EntityType.f_20552_, 0, 64, 0);
        var pig = spawn(EntityType.f_20510_, 0, 64, 0);
        int[] vls = onServer(() -> {
            boater.startRiding(boat);
            pigRider.startRiding(pig);
            // Boater's 0.6 passes, but its 1.0 gives 5. PigRider's same 0.6 also gives 5, so the
            // allowed step depends on the vehicle's type.
            move(boater, 0.6, 64, 0, false);
            int boatOk = vl(boater, "vehicle");
            move(boater, 1.6, 64, 0, false);
            move(pigRider, 0.6, 64, 0, false);
            return new int[]{boatOk, vl(boater, "vehicle"), vl(pigRider, "vehicle")};
        });
        assertEquals(0, vls[0], "0.6 in a boat");
        assertEquals(5, vls[1], "1.0 in a boat");
        assertEquals(5, vls[2], "0.6 on a pig");
    }
}
