/*
 * Runs the combat checks through the same packet handlers the network uses. Cancelled actions
 * never reach the vanilla handler, so the handled list stays empty, and cancelled block actions
 * are resynced to the client. It covers reach, hitbox, autoblock, autoclicker and the attack
 * cooldown, each by the VL it adds.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.attack;
import static selmezo.TestServer.dig;
import static selmezo.TestServer.handled;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.pause;
import static selmezo.TestServer.resynced;
import static selmezo.TestServer.spawn;
import static selmezo.TestServer.useOn;
import static selmezo.TestServer.vl;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Combat checks through the packet hooks. Each player joins at (0.5, 64, 0.5), eyes at 65.62. */
class CombatChecksTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuietWithoutTimer();
    }

    @Test
    void reachCancelsFarAttacksBlockUsesAndBreaks() {
        ServerPlayer player = TestServer.join("Reacher");
        // Six blocks from the player along x, beyond reach.
        LivingEntity far = spawn(EntityType.f_20501_, 6.5, 64, 0.5);
        // The used block is about 6.5 blocks away along x, and the broken one 8 along z and one
        // below the feet.
        BlockPos use = new BlockPos(7, 64, 0), breaking = new BlockPos(0, 63, 8);
        int reach = onServer(() -> {
            attack(player, far);
            useOn(player, use);
            dig(player, Action.START_DESTROY_BLOCK, breaking);
            return vl(player, "reach");
        });
        // Each of the three actions is cancelled once at 20 VL, so 60 in all.
        assertEquals(60, reach, "three cancels of 20");
        assertTrue(player.f_8906_.handled.isEmpty(), "no vanilla handler ran");
        assertTrue(resynced(player, use));
        assertTrue(resynced(player, new BlockPos(7, 65, 0)), "where the client placed its block on top");
        assertTrue(resynced(player, breaking));

        // Hitbox also asked to cancel the far attack, which reach cancelled first; that request
        // does not reach another player's attack from 2 blocks.
        ServerPlayer other = TestServer.join("Bystander");
        // 2.3 blocks from the bystander along z (0.5 to 2.8).
        LivingEntity near = spawn(EntityType.f_20501_, 0.5, 64, 2.8);
        // Both attacks run in one pass, so a hitbox cancel left over from the far attack would
        // have been the one to catch the near attack.
        TestServer.run(() -> {
            attack(player, far);
            attack(other, near);
        });
        assertEquals(1, other.f_8906_.handled.size(), "the near attack reached the vanilla handler");

        ServerPlayer builder = TestServer.join("Builder");
        assertEquals(0, (int) onServer(() -> {
            // The top face's nearest edge at z 4 is 3.5 along z and 1.62 below the eyes: sqrt(3.5²
            // + 1.62²) ≈ 3.9.
            useOn(builder, new BlockPos(0, 63, 4));
            return vl(builder, "reach");
        }), "a block top 3.9 blocks from the eyes is within block reach");
    }

    @Test
    void aFarAttackFromTheNetworkThreadIsCheckedOnTheServerThread() {
        ServerPlayer player = TestServer.join("Remote");
        LivingEntity far = spawn(EntityType.f_20501_, 6.5, 64, 0.5);
        // Handed in from this thread, as the network thread does, before the server thread runs it.
        attack(player, far);
        assertTrue(onServer(() -> vl(player, "reach")) > 0, "the server thread's run flagged it");
        assertTrue(player.f_8906_.handled.isEmpty());
    }

    @Test
    void hitboxCancelsAttacksBeyondFourAndAHalfBlocks() {
        ServerPlayer player = TestServer.join("Hitboxer");
        // Five blocks centre to centre along x; the message below gives 4.7 as the distance that
        // the checks see.
        LivingEntity target = spawn(EntityType.f_20501_, 5.5, 64, 0.5);
        int[] vls = onServer(() -> {
            attack(player, target);
            return new int[]{vl(player, "hitbox"), vl(player, "reach")};
        });
        // Reach's 10 is half the 20 each cancel cost in the first test.
        assertEquals(3, vls[0]);
        assertEquals(10, vls[1], "4.7 blocks is only flagged by reach");
        assertTrue(player.f_8906_.handled.isEmpty());
    }

    @Test
    void autoblockCancelsAnAttackRightAfterUsingAnItem() {
        ServerPlayer player = TestServer.join("Blocker");
        LivingEntity target = spawn(EntityType.f_20501_, 1.5, 64, 1.5);
        var use = new ServerboundUseItemPacket();
        int autoblock = onServer(() -> {
            // The item use is handled first, then the attack in the same pass; autoblock adds 2 VL
            // and the attack never reaches the handler.
            player.f_8906_.handleUseItem(use);
            attack(player, target);
            return vl(player, "autoblock");
        });
        assertEquals(2, autoblock);
        assertEquals(1, player.f_8906_.handled.size(), "only the use-item packet was handled");
        assertTrue(handled(player, use));
    }

    @Test
    void steadyClicksAreAnAutoclicker() {
        ServerPlayer player = TestServer.join("Clicker");
        int autoclicker = onServer(() -> {
            for (int i = 0; i < 15; i++) {
                // Fifteen swings exactly 60 ms apart give perfectly even intervals, which the
                // check counts as a single flag.
                player.f_8906_.handleAnimate(new ServerboundSwingPacket());
                pause(60);
            }
            return vl(player, "autoclicker");
        });
        assertEquals(1, autoclicker);
    }

    @Test
    void attacksFasterThanTheAttackSpeedAllows() {
        ServerPlayer player = TestServer.join("Spammer");
        LivingEntity target = spawn(EntityType.f_20501_, 1.5, 64, 1.5);
        int[] vls = onServer(() -> {
            attack(player, target);
            // Attack speed 4 allows one attack per 1000 / 4 = 250 ms, so the 300 ms gap passes and
            // the 60 ms gap is flagged.
            pause(300);
            attack(player, target);
            int slow = vl(player, "attackcooldown");
            pause(60);
            attack(player, target);
            return new int[]{slow, vl(player, "attackcooldown")};
        });
        assertEquals(0, vls[0], "300 ms is past the 250 ms cooldown of attack speed 4");
        assertTrue(vls[1] > 0);
    }
}
