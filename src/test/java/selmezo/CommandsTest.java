/*
 * Runs /selmezo and its subcommands as an operator player, a non-operator and the console,
 * checking reply text and the active check count. Admin is shared across all tests in the class,
 * so each test leaves state, such as a disabled check, as it found it.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.command;
import static selmezo.TestServer.console;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /selmezo and its subcommands, from a player and from the console. */
class CommandsTest {

    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuiet();
        player = TestServer.join("Admin");
        TestServer.run(() -> TestServer.server.m_6846_().m_5749_(player.m_36316_()));
    }

    @Test
    void playersWhoAreNotOperatorsCannotRunIt() {
        ServerPlayer guest = TestServer.join("Guest");
        for (String command : new String[]{"/selmezo", "/selmezo checks disable speed", "/selmezo vl Admin"}) {
            // A non-operator gets the generic unknown-command reply, and the disable attempt
            // leaves all 25 checks active.
            assertTrue(command(guest, command).contains("Unknown or incomplete command"), command);
        }
        assertEquals(25, SelmeZo.getInstance().getCheckManager().checkCount());
    }

    @Test
    void helpAndAlertsWhichArePlayersOnly() {
        String help = command(player, "/selmezo");
        assertTrue(help.contains("25 checks active"), help);
        assertTrue(help.contains("/selmezo crashguard revive <check>"));
        assertTrue(console("selmezo alerts").contains("Players only"));
        // Alerts start enabled for Admin, so the bare command toggles, first to disabled and then
        // back; on and off set the state directly.
        assertTrue(command(player, "/selmezo alerts").contains("Alerts §cdisabled"));
        assertTrue(command(player, "/selmezo alerts").contains("Alerts §2enabled"));
        assertTrue(command(player, "/selmezo alerts off").contains("disabled"));
        assertTrue(command(player, "/selmezo alerts on").contains("enabled"));
    }

    @Test
    void vlAndDebugForAPlayerOrEveryone() {
        ServerPlayer target = TestServer.join("Target");
        assertTrue(console("selmezo vl Target").contains("Target has no violations"));
        assertTrue(console("selmezo vl Nobody").contains("Player not found: Nobody"));
        // Without a name, the console has no player to default to.
        assertTrue(console("selmezo vl").contains("Players only"));
        assertTrue(command(player, "/selmezo vl").contains("Admin §7has no violations"));
        TestServer.run(() -> {
            // Twenty out-of-range pitch packets leave Target with badpackets violations for the vl
            // and debug output below.
            for (int i = 0; i < 20; i++) target.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Rot(0, 95, true));
        });
        String vl = console("selmezo vl Target"), all = console("selmezo debug"), debug = console("selmezo debug Target");
        assertTrue(vl.contains("badpackets: "), vl);
        assertTrue(all.contains("Target VL") && all.contains("badpackets: "), all);
        assertTrue(debug.contains("Target Debug") && debug.contains("VL: "), debug);
        assertTrue(console("selmezo debug Nobody").contains("Player not found: Nobody"));
    }

    @Test
    void checksListEnableAndDisable() {
        assertTrue(console("selmezo checks list").contains("✔ speed (vl: 50/alert)"));
        assertTrue(console("selmezo checks disable speed").contains("Disabled speed"));
        // The check comes out of the active count; re-enabling it restores 25, which the other
        // tests assert.
        assertEquals(24, SelmeZo.getInstance().getCheckManager().checkCount());
        assertTrue(console("selmezo checks disable bogus").contains("Unknown check: bogus"));
        assertTrue(command(player, "/selmezo checks enable speed").contains("Enabled §7speed"));
        assertEquals(25, SelmeZo.getInstance().getCheckManager().checkCount());
    }

    @Test
    void webserverAndCrashguard() {
        // bootQuiet configures no web server, unlike CrashGuardTest, which sets a port.
        assertTrue(console("selmezo webserver").contains("Web server not initialized"));
        assertTrue(console("selmezo crashguard status").contains("Crashes: 0 | Dead: 0 | Suspended: 0"));
        assertTrue(console("selmezo crashguard list").contains("✔ velocity (crashes: 0)"));
        assertTrue(console("selmezo crashguard revive bogus").contains("Check not found: bogus"));
        // Reach is alive here, and revive still reports success.
        assertTrue(console("selmezo crashguard revive reach").contains("Revived check: reach"));
    }
}
