/*
 * Exercises scaffold, fastplace, fastbreak and nuker by calling a player's packet handlers
 * directly. It then reads back the VL, whether the vanilla handler processed each packet, and
 * whether the client was resynced. A sequence that must not span ticks runs inside one onServer
 * task, and pause inside such a task holds the server thread to space packets in real time. The
 * timer check is off from boot because many packets arrive at once, and fastplace is switched off
 * around the scaffold test. A second player in two tests shows that a cancel hits only the
 * offending player's packet.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.dig;
import static selmezo.TestServer.handled;
import static selmezo.TestServer.move;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.pause;
import static selmezo.TestServer.resynced;
import static selmezo.TestServer.vl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Block placing and breaking checks through the packet hooks. Each player joins at (0.5, 64, 0.5)
 * facing +z, and acts on blocks in front of them.
 */
class WorldChecksTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuietWithoutTimer();
    }

    /**
     * Places on top of pos and returns the packet, so handled can tell whether a check cancelled
     * it.
     */
    private static ServerboundUseItemOnPacket place(ServerPlayer player, BlockPos pos) {
        var packet = new ServerboundUseItemOnPacket(new BlockHitResult(pos, Direction.UP));
        player.f_8906_.handleUseItemOn(packet);
        return packet;
    }

    /**
     * Sends a dig start on pos and returns that packet for the same handled check.
     */
    private static ServerboundPlayerActionPacket start(ServerPlayer player, BlockPos pos) {
        var packet = new ServerboundPlayerActionPacket(Action.START_DESTROY_BLOCK, pos);
        player.f_8906_.handlePlayerAction(packet);
        return packet;
    }

    @Test
    void scaffoldFlagsBurstsAndFarPlacements() {
        ServerPlayer player = TestServer.join("Scaffolder");
        ServerPlayer other = TestServer.join("Neighbour");
        // The ninth placement goes to the sixth one's block (i = 5: x = 5 % 3 - 1 = 1, z = 1 + 5 /
        // 3 = 2) instead of (1, 63, 3).
        BlockPos ninth = new BlockPos(1, 63, 2);
        // Fast place would cancel these first; it has its own test.
        TestServer.console("selmezo checks disable fastplace");
        int[] vls = onServer(() -> {
            move(player, 0.5, 64, 0.5, true);
            ServerboundUseItemOnPacket last = null;
            // The first eight fill a 3×3 grid at y 63 with x from -1 to 1 and z from 1 to 3, for
            // example i = 4 gives (0, 63, 2).
            for (int i = 0; i < 9; i++) last = place(player, i == 8 ? ninth : new BlockPos(i % 3 - 1, 63, 1 + i / 3));
            int burst = vl(player, "scaffold");
            assertFalse(handled(player, last), "the ninth placement within half a second is cancelled");
            // Sleeping 600 ms on the server thread moves past the half-second burst window before
            // the far placements.
            pause(600);
            // Blocks at z 7, 8 and 9 are over 6 blocks from a player standing at z 0.5.
            for (int i = 0; i < 3; i++) place(player, new BlockPos(0, 64, 7 + i));
            // Reach cancelled those first; scaffold's request for the last one is not another
            // player's near placement's.
            assertTrue(handled(other, place(other, new BlockPos(0, 63, 1))));
            // The second value subtracts the burst VL, leaving only what the far placements added.
            return new int[]{burst, vl(player, "scaffold") - burst};
        });
        TestServer.console("selmezo checks enable fastplace");
        assertEquals(1, vls[0]);
        assertTrue(vls[1] > 0, "the third placement in a row over 6 blocks away");
        assertTrue(resynced(player, ninth));
    }

    @Test
    void fastPlaceCancelsPlacementsUnderThirtyMillisecondsApart() {
        ServerPlayer player = TestServer.join("Placer");
        BlockPos second = new BlockPos(1, 63, 1);
        var first = onServer(() -> place(player, new BlockPos(0, 63, 1)));
        // This pause runs on the test thread between two server tasks, so the second placement
        // comes at least 40 ms after the first.
        pause(40);
        var packets = onServer(() -> new Object[]{place(player, second), vl(player, "fastplace")});
        assertEquals(0, packets[1], "40 ms after the first");
        // The same block is placed again in the very next task with no pause, so only this
        // placement is expected to flag.
        packets = onServer(() -> new Object[]{place(player, second), vl(player, "fastplace")});
        assertEquals(1, packets[1]);
        assertTrue(handled(player, first));
        assertFalse(handled(player, (ServerboundUseItemOnPacket) packets[0]));
        assertTrue(resynced(player, second));
    }

    @Test
    void fastBreakFlagsRestartsAndMoreThanFifteenStartsASecond() {
        ServerPlayer player = TestServer.join("Breaker");
        BlockPos pos = new BlockPos(0, 64, 2);
        int[] vls = onServer(() -> {
            // Starting, stopping and starting the same block again counts as a restart, and only
            // the repeated start is cancelled.
            start(player, pos);
            dig(player, Action.STOP_DESTROY_BLOCK, pos);
            ServerboundPlayerActionPacket again = start(player, pos);
            dig(player, Action.STOP_DESTROY_BLOCK, pos);
            assertFalse(handled(player, again));
            int restart = vl(player, "fastbreak");
            // 30 ms apart and past the first two starts, so never five starts in nuker's 100 ms
            // window.
            pause(100);
            // Fifteen starts on a 5×3 patch at y 64, with x from -2 to 2 and z from 3 to 5, land
            // at about 130 to 550 ms. Together with the first two starts that makes 17 inside one
            // second, and the test expects exactly one flag from them.
            for (int i = 0; i < 15; i++) {
                pause(30);
                BlockPos next = new BlockPos(i % 5 - 2, 64, 3 + i / 5);
                start(player, next);
                dig(player, Action.STOP_DESTROY_BLOCK, next);
            }
            return new int[]{restart, vl(player, "fastbreak") - restart, vl(player, "nuker")};
        });
        assertEquals(2, vls[0]);
        assertEquals(1, vls[1], "the 16th start within a second");
        assertEquals(0, vls[2]);
        assertTrue(resynced(player, pos));
    }

    @Test
    void aDoubleDigStartCancelsThatPacketAlone() {
        ServerPlayer player = TestServer.join("Restarter");
        ServerPlayer other = TestServer.join("Digger");
        BlockPos pos = new BlockPos(0, 64, 2);
        boolean[] handled = onServer(() -> {
            start(player, pos);
            // Fast break cancels this before packet order's request is read.
            ServerboundPlayerActionPacket again = start(player, pos);
            // Another player's start on the same block, in the same task, is still handled.
            return new boolean[]{handled(player, again), handled(other, start(other, pos))};
        });
        assertFalse(handled[0]);
        assertTrue(handled[1], "another player's clean dig start");
    }

    @Test
    void nukerFlagsManyBlocksAtOnceAndBlocksOutsideTheView() {
        ServerPlayer player = TestServer.join("Nuker");
        int[] vls = onServer(() -> {
            ServerboundPlayerActionPacket fifth = null;
            for (int i = 0; i < 5; i++) {
                // Five blocks from x -2 to 2 at z 2 are started and stopped with no pause, putting
                // five starts in nuker's 100 ms window, and the fifth start is cancelled.
                BlockPos pos = new BlockPos(i - 2, 64, 2);
                fifth = start(player, pos);
                dig(player, Action.STOP_DESTROY_BLOCK, pos);
            }
            assertFalse(handled(player, fifth));
            int many = vl(player, "nuker");
            // Waiting 150 ms clears that window, so the next start can only flag for its
            // direction.
            pause(150);
            // A block at z -3 is behind a player facing +z from z 0.5.
            start(player, new BlockPos(0, 64, -3));
            return new int[]{many, vl(player, "nuker") - many};
        });
        assertEquals(5, vls[0], "five starts on five blocks within 100 ms");
        assertEquals(1, vls[1], "a block behind the player");
    }
}
