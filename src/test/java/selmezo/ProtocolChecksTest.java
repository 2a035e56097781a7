/*
 * Covers the badpackets, packetorder, payloadrate and pingspoof checks and the client brand that
 * the debug command prints. Most tests send raw serverbound packets through the player's f_8906_
 * handlers inside one onServer call. They then assert per-check VL, whether a packet was handled,
 * whether a block was resynced, or the console output. The server starts through
 * bootQuietWithoutTimer, and payload builds custom payload packets carrying one UTF string on a
 * given channel.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.attack;
import static selmezo.TestServer.handled;
import static selmezo.TestServer.move;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.spawn;
import static selmezo.TestServer.vl;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Malformed, out-of-order, too frequent and spoofed packets, and the client brand. */
class ProtocolChecksTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuietWithoutTimer();
    }

    /**
     * The channel text goes through ResourceLocation, so it must be a valid id. Each packet gets
     * its own buffer.
     */
    private static ServerboundCustomPayloadPacket payload(String channel, String text) {
        return new ServerboundCustomPayloadPacket(new ResourceLocation(channel),
                new FriendlyByteBuf(Unpooled.buffer()).writeUtf(text));
    }

    @Test
    void badPacketsFlagsNonFiniteAndOutOfRangeMoves() {
        ServerPlayer player = TestServer.join("Corrupt");
        int[] vls = onServer(() -> {
            // Pitch 91 gives 10. The move to x 30 000 001 adds 15, and NaN adds 20. Each later VL
            // is taken as a difference from the running total, so the three causes can be told
            // apart.
            player.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Rot(0, 91, true));
            int pitch = vl(player, "badpackets");
            move(player, 30_000_001, 64, 0, true);
            int range = vl(player, "badpackets") - pitch;
            move(player, Double.NaN, 64, 0, true);
            return new int[]{pitch, range, vl(player, "badpackets") - pitch - range};
        });
        assertEquals(10, vls[0], "pitch 91");
        assertEquals(15, vls[1], "x past 30 000 000");
        assertEquals(20, vls[2], "NaN");
    }

    @Test
    void packetOrderFlagsSwinglessAttacksAndCancelsASecondDigStart() {
        ServerPlayer player = TestServer.join("Disordered");
        // An EntityType.f_20501_ spawned beside the player serves as the attack target.
        var target = spawn(EntityType.f_20501_, 1.5, 64, 1.5);
        var second = new ServerboundPlayerActionPacket(Action.START_DESTROY_BLOCK, new BlockPos(1, 63, 2));
        int[] vls = onServer(() -> {
            // Three attacks without a swing raise packetorder by only 1 in total.
            for (int i = 0; i < 3; i++) attack(player, target);
            int attacks = vl(player, "packetorder");
            // Two dig starts at different blocks with no finish in between: the second raises
            // packetorder to 2, is not handled, and its position is resynced to the client.
            player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(Action.START_DESTROY_BLOCK, new BlockPos(0, 63, 2)));
            player.f_8906_.handlePlayerAction(second);
            return new int[]{attacks, vl(player, "packetorder")};
        });
        assertEquals(1, vls[0], "three attacks with no swing");
        assertEquals(2, vls[1]);
        assertFalse(handled(player, second));
        assertTrue(TestServer.resynced(player, second.m_134281_()));

        ServerPlayer creative = TestServer.join("Breaker");
        TestServer.run(() -> creative.setGameMode(GameType.CREATIVE));
        assertEquals(0, (int) onServer(() -> {
            // The creative case goes through TestServer.dig rather than the raw handler, on blocks
            // at z 4, away from those used above.
            TestServer.dig(creative, Action.START_DESTROY_BLOCK, new BlockPos(0, 63, 4));
            TestServer.dig(creative, Action.START_DESTROY_BLOCK, new BlockPos(1, 63, 4));
            return vl(creative, "packetorder");
        }), "each start broke its block at once");
    }

    @Test
    void payloadRateCancelsTheEleventhPayloadInASecondButNotBrands() {
        ServerPlayer player = TestServer.join("Chatty");
        var eleventh = payload("somemod:sync", "x");
        int[] vls = onServer(() -> {
            // Twenty brand payloads add nothing, and ten on another channel are still allowed. The
            // eleventh on that channel is cancelled and gives 2.
            for (int i = 0; i < 20; i++) player.f_8906_.handleCustomPayload(payload("minecraft:brand", "vanilla"));
            int brands = vl(player, "payloadrate");
            for (int i = 0; i < 10; i++) player.f_8906_.handleCustomPayload(payload("somemod:sync", "x"));
            int ten = vl(player, "payloadrate");
            player.f_8906_.handleCustomPayload(eleventh);
            return new int[]{brands, ten, vl(player, "payloadrate")};
        });
        assertEquals(0, vls[0]);
        assertEquals(0, vls[1]);
        assertEquals(2, vls[2]);
        assertFalse(handled(player, eleventh));
    }

    @Test
    void aLatencyJumpAfterTheFirstTwoHundredTicksIsPingSpoof() {
        ServerPlayer player = TestServer.join("Spoofer");
        int[] vls = onServer(() -> {
            // f_8943_ is set directly before each move. Moves 1 to 199 sit at 50 and move 200
            // jumps to 700, still before judging starts. Moves 201 and 202 then drop to 50 and
            // rise to 700, a jump of 700 - 50 = 650.
            player.f_8943_ = 50;
            for (int i = 0; i < 199; i++) move(player, 0, 64, 0, true);
            player.f_8943_ = 700;
            move(player, 0, 64, 0, true);
            int early = vl(player, "pingspoof");
            player.f_8943_ = 50;
            move(player, 0, 64, 0, true);
            player.f_8943_ = 700;
            move(player, 0, 64, 0, true);
            return new int[]{early, vl(player, "pingspoof")};
        });
        assertEquals(0, vls[0], "not judged before tick 200");
        assertTrue(vls[1] >= 13, "a 650 ms jump flags 13");

        ServerPlayer steady = TestServer.join("Steady");
        assertEquals(0, (int) onServer(() -> {
            steady.f_8943_ = 100;
            // A steady 100 held through 210 moves, with the last ten 5 ms apart, so packets after
            // tick 200 arrive quickly while the latency does not change.
            for (int i = 0; i < 210; i++) {
                move(steady, 0, 64, 0, true);
                if (i >= 200) TestServer.pause(5);
            }
            return vl(steady, "pingspoof");
        }), "a steady 100 ms, with packets 5 ms apart");
    }

    @Test
    void theBrandPayloadSetsTheClientDebugShows() {
        ServerPlayer player = TestServer.join("Modded");
        // The brand fabric must show as Fabric. lunarclient:v2 must show as Lunar, with no CHEAT
        // mark.
        TestServer.run(() -> player.f_8906_.handleCustomPayload(payload("minecraft:brand", "fabric")));
        assertTrue(TestServer.console("selmezo debug Modded").contains("Client: Fabric"));
        TestServer.run(() -> player.f_8906_.handleCustomPayload(payload("minecraft:brand", "lunarclient:v2")));
        String debug = TestServer.console("selmezo debug Modded");
        assertTrue(debug.contains("Client: Lunar") && !debug.contains("CHEAT"), debug);
    }
}
