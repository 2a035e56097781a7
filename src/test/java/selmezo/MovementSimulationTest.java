/*
 * Sends hand-computed trajectories, both legitimate and cheating, as move packets and reads speed
 * and flight VL in the same tick through after. boot registers a modded mob effect before starting
 * the server with bootQuietWithoutTimer. after walks a player with empty history from the spawn to
 * the origin, runs the test's moves, and returns both VLs. A later call on the same player skips
 * the walk because its history is no longer empty, which lets one test split its moves across two
 * after calls.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static selmezo.TestServer.move;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.vl;

import selmezo.network.PacketInterceptor;

import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The speed and flight checks, through MovementSimulation, on move packets. */
class MovementSimulationTest {

    @BeforeAll
    static void boot() throws Exception {
        // A mod's effect, registered before the registry scan as a mod's would be.
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("somemod", "rocket_boots"), new MobEffect());
        TestServer.bootQuietWithoutTimer();
    }

    /**
     * A bare id such as speed resolves in the minecraft namespace; somemod:rocket_boots finds the
     * effect registered in boot.
     */
    private static MobEffect effect(String id) {
        return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(id));
    }

    /**
     * START_SPRINTING goes through the normal command handler, so the moves that follow are judged
     * at sprint speed.
     */
    private static void sprint(ServerPlayer player) {
        player.f_8906_.handlePlayerCommand(new ServerboundPlayerCommandPacket(ServerboundPlayerCommandPacket.Action.START_SPRINTING));
    }

    /**
     * speed and flight VL after the moves, read in the same tick. A new player first walks from
     * the spawn at (0.5, 64, 0.5) to x 0, z 0, where the moves start.
     */
    private static int[] after(ServerPlayer player, Runnable moves) {
        return onServer(() -> {
            // Only a player with empty history walks in. d takes the values 0.375, 0.25, 0.125 and
            // 0, giving four steps of 0.125 on both x and z from the spawn at (0.5, 64, 0.5).
            if (PacketInterceptor.getBeansPlayer(player).getHistory().size() == 0) {
                for (double d = 0.375; d >= 0; d -= 0.125) move(player, d, 64, d, true);
            }
            moves.run();
            return new int[]{vl(player, "speed"), vl(player, "flight")};
        });
    }

    @Test
    void walkingSprintingSprintJumpingAndFallingPass() {
        ServerPlayer player = TestServer.join("Legit");
        int[] vls = after(player, () -> {
            double x = 0;
            // Twenty walking steps of 0.215, then twenty sprinting steps of 0.28, all on claimed
            // ground.
            for (int i = 0; i < 20; i++) move(player, x += 0.215, 64, 0, true);
            sprint(player);
            for (int i = 0; i < 20; i++) move(player, x += 0.28, 64, 0, true);
            // Vanilla sprint jumps: ground friction 0.546 and push 0.13, +0.2 on take-off, then
            // air drag 0.91 and push 0.026; up at 0.42, then (v - 0.08) * 0.98 each tick.
            double h = 0.28;
            for (int jump = 0; jump < 3; jump++) {
                double y = 64, vy = 0.42;
                // On the first jump h = 0.28 * 0.546 + 0.13 + 0.2 = 0.48288. After that air tick
                // vy becomes (0.42 - 0.08) * 0.98 = 0.3332 and h becomes 0.48288 * 0.91 + 0.026 =
                // 0.4654208.
                h = h * 0.546 + 0.13 + 0.2;
                do {
                    // Math.max clamps y at 64, so each jump ends on a move exactly at 64, the only
                    // one that claims ground, and the loop condition then fails.
                    y = Math.max(64, y + vy);
                    move(player, x += h, y, 0, y == 64);
                    vy = (vy - 0.08) * 0.98;
                    h = h * 0.91 + 0.026;
                } while (y > 64);
            }
            // A fall from 20 blocks up.
            move(player, x, 84, 0, false);
            double y = 84, vy = 0;
            while (y > 64) {
                // The first tick of the fall gives vy = -0.08 * 0.98 = -0.0784. The loop repeats
                // until y is clamped to 64, and that final move claims ground.
                vy = (vy - 0.08) * 0.98;
                y = Math.max(64, y + vy);
                move(player, x, y, 0, y == 64);
            }
        });
        assertEquals(0, vls[0], "speed");
        assertEquals(0, vls[1], "flight");
    }

    @Test
    void oneBlockATickOnGroundIsSpeed() {
        ServerPlayer player = TestServer.join("Speeder");
        int[] vls = after(player, () -> {
            for (int i = 1; i <= 5; i++) move(player, i, 64, 0, true);
        });
        assertNotEquals(0, vls[0]);
    }

    @Test
    void risingInTheAirWithoutAJumpIsFlight() {
        ServerPlayer player = TestServer.join("Flyer");
        int[] vls = after(player, () -> {
            // Four rises of 0.2 with no ground claim pass. The second call goes on from 65.0 to
            // 65.6 and must flag.
            for (int i = 1; i <= 4; i++) move(player, 0, 64 + 0.2 * i, 0, false);
        });
        assertEquals(0, vls[1], "the first airborne moves are not judged");
        vls = after(player, () -> {
            for (int i = 5; i <= 8; i++) move(player, 0, 64 + 0.2 * i, 0, false);
        });
        assertNotEquals(0, vls[1]);
    }

    @Test
    void speedEffectsWidenTheLimitAndModdedEffectsLiftIt() {
        ServerPlayer normal = TestServer.join("Normal");
        ServerPlayer boosted = TestServer.join("Boosted");
        ServerPlayer modded = TestServer.join("Modded");
        TestServer.run(() -> {
            // Amplifier 1 is Speed II; its 600 ticks outlast the moves.
            boosted.addEffect(new MobEffectInstance(effect("speed"), 600, 1));
            modded.addEffect(new MobEffectInstance(effect("somemod:rocket_boots"), 600, 0));
        });
        int[] speed = new int[3];
        ServerPlayer[] players = {normal, boosted, modded};
        for (int p = 0; p < 3; p++) {
            ServerPlayer player = players[p];
            // Normal and Boosted both sprint 0.38 a tick. Modded moves 1.5 a tick, far past the
            // 0.38 that flags Normal.
            double step = p == 2 ? 1.5 : 0.38;
            speed[p] = after(player, () -> {
                sprint(player);
                for (int i = 1; i <= 10; i++) move(player, step * i, 64, 0, true);
            })[0];
        }
        assertNotEquals(0, speed[0], "0.38 a tick is past sprinting");
        assertEquals(0, speed[1], "Speed II allows 40% more");
        assertEquals(0, speed[2], "a modded movement effect is not simulated");
    }

    @Test
    void creativeAndFlyingPlayersAreNotFlagged() {
        ServerPlayer creative = TestServer.join("Builder");
        TestServer.run(() -> creative.setGameMode(GameType.CREATIVE));
        int[] vls = after(creative, () -> {
            for (int i = 1; i <= 10; i++) move(creative, 0, 64 + 0.5 * i, 0, false);
        });
        assertEquals(0, vls[1]);

        ServerPlayer flying = TestServer.join("Flying");
        vls = after(flying, () -> {
            // The abilities packet claims flying; then ten steps of 1 block sideways and 0.5 up
            // follow, none claiming ground.
            flying.f_8906_.handlePlayerAbilities(new ServerboundPlayerAbilitiesPacket(true));
            for (int i = 1; i <= 10; i++) move(flying, i, 64 + 0.5 * i, 0, false);
        });
        assertEquals(0, vls[0], "speed");
        assertEquals(0, vls[1], "flight");
    }
}
