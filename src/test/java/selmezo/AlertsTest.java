/*
 * Checks that a flag reaches the chat of a player with alerts on, naming the player, the check and
 * its VL, and that it stops once that player turns alerts off and never reaches a bystander.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertsTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuiet();
    }

    private static List<String> alerts(ServerPlayer player) {
        // Only lines with the plugin's gold prefix count, so other chat sent to the player does
        // not change the sizes asserted below.
        return TestServer.chat(player).stream().filter(line -> line.startsWith("§6[SelmeZo]")).toList();
    }

    @Test
    void operatorsWithAlertsOnSeeFlags() {
        ServerPlayer staff = TestServer.join("Staff");
        ServerPlayer bystander = TestServer.join("Bystander");
        ServerPlayer cheater = TestServer.join("Cheater");
        TestServer.run(() -> TestServer.server.m_6846_().m_5749_(staff.m_36316_()));
        // A pitch of 95 is past the game's range of -90 to 90, so the same packet is flagged each
        // time it is handled.
        var badPitch = new ServerboundMovePlayerPacket.Rot(0, 95, true);

        TestServer.run(() -> cheater.f_8906_.handleMovePlayer(badPitch));
        assertEquals(List.of("§6[SelmeZo] §eCheater §7flagged §cbadpackets §8(VL 10)"), alerts(staff));

        assertTrue(TestServer.command(staff, "/selmezo alerts off").contains("disabled"));
        TestServer.run(() -> cheater.f_8906_.handleMovePlayer(badPitch));
        // The count stays at one: the first alert is still in the staff chat and no second one is
        // added.
        assertEquals(1, alerts(staff).size(), "no alert once turned off");
        assertTrue(alerts(bystander).isEmpty(), "not an operator");
    }
}
