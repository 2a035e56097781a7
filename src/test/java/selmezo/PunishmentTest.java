/*
 * Boots one server where badpackets kicks at VL 10, elytra bans at VL 20 and container stays
 * alert-only at VL 5, with the webserver off. Each test joins a player under its own name and
 * sends one bad packet through that player's handler. The test then reads the outcome from three
 * places: the disconnect packets the player received, the server's player list, and the log
 * captured from System.err. The decay test reads VL and the tick counter together in single server
 * tasks, so nothing decays while a value is being read.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.vl;

import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A check's VL reaching its max-vl runs its punishment; VL decays by 1 a tick. */
class PunishmentTest {

    @BeforeAll
    static void boot() throws Exception {
        // Each replace must match a section header and its alert line exactly as ALERT_ONLY writes
        // them, then appends the new punishment and max-vl beneath it; String.replace leaves the
        // text unchanged when the pattern is absent, so a different layout would quietly keep
        // alert.
        TestServer.boot(TestServer.ALERT_ONLY
                .replace("[checks.badpackets]\npunishment = \"alert\"", "[checks.badpackets]\npunishment = \"kick\"\nmax-vl = 10")
                .replace("[checks.elytra]\npunishment = \"alert\"", "[checks.elytra]\npunishment = \"ban\"\nmax-vl = 20")
                .replace("[checks.container]\npunishment = \"alert\"", "[checks.container]\npunishment = \"alert\"\nmax-vl = 5")
                + "[webserver]\nenabled = false\n");
    }

    /**
     * Gives the text of the first disconnect packet the player received, or null when there was
     * none; alertOnlyLogs relies on that null.
     */
    private static String reason(ServerPlayer player) {
        return player.f_8906_.received.stream().filter(p -> p instanceof ClientboundDisconnectPacket)
                .map(p -> ((ClientboundDisconnectPacket) p).getReason().getString()).findFirst().orElse(null);
    }

    @Test
    void kickDisconnectsWithTheReason() {
        ServerPlayer player = TestServer.join("Kickme");
        // The expected reason names VL 10, so this single Rot packet with pitch 95 must take
        // badpackets straight to its max-vl.
        TestServer.run(() -> player.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Rot(0, 95, true)));
        // A second, empty round trip to the server thread runs before the assertions, so any work
        // the handler queued there has finished first.
        TestServer.run(() -> {});
        assertEquals("SelmeZo: badpackets (VL 10)", reason(player));
        assertNull(TestServer.server.m_6846_().m_11255_("Kickme"));
        // A kicked name gets a player back from join, whereas the banned name at the end of the
        // next test gets null.
        assertNotNull(TestServer.join("Kickme"), "a kicked player may come back");
    }

    @Test
    void banDisconnectsAndRefusesTheReconnect() {
        ServerPlayer player = TestServer.join("Banme");
        TestServer.run(() -> player.f_8906_.handlePlayerCommand(
                new ServerboundPlayerCommandPacket(ServerboundPlayerCommandPacket.Action.START_FALL_FLYING)));
        TestServer.run(() -> {});
        assertEquals("SelmeZo: Banned for elytra", reason(player));
        assertNull(TestServer.server.m_6846_().m_11255_("Banme"));
        assertNull(TestServer.join("Banme"));
    }

    @Test
    void alertOnlyLogs() {
        ServerPlayer player = TestServer.join("Alertme");
        // One click on slot 500 is expected to take container to its max-vl of 5; the alert line
        // goes to System.err, which logged captures.
        String log = TestServer.logged(() -> player.f_8906_.handleContainerClick(
                new ServerboundContainerClickPacket(0, 500, ItemStack.f_41583_)));
        assertTrue(log.contains("[SelmeZo] Alertme flagged container (VL 5) — alert only"), log);
        // Even after another server pass, no disconnect was sent and the player is still listed.
        TestServer.run(() -> {});
        assertNull(reason(player));
        assertNotNull(TestServer.server.m_6846_().m_11255_("Alertme"));
    }

    @Test
    void violationLevelsDecayByOneEachTick() throws Exception {
        ServerPlayer player = TestServer.join("Decay");
        // The three clicks and both reads share one server task, so no tick passes between them
        // and VL is exactly 3 × 5 = 15.
        int[] start = onServer(() -> {
            for (int i = 0; i < 3; i++) player.f_8906_.handleContainerClick(new ServerboundContainerClickPacket(0, 500, ItemStack.f_41583_));
            // The value of m_129921_ is used as the tick count, which gives the decay to compare
            // against.
            return new int[]{vl(player, "container"), TestServer.server.m_129921_()};
        });
        Thread.sleep(200);
        int[] later = onServer(() -> new int[]{vl(player, "container"), TestServer.server.m_129921_()});
        assertEquals(15, start[0]);
        assertTrue(later[1] > start[1]);
        // Example: with 4 ticks between the two reads, VL must read 15 - 4 = 11.
        assertEquals(15 - (later[1] - start[1]), later[0]);
    }
}
