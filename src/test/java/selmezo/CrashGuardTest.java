/*
 * Crashes the nuker check on purpose and follows the crash guard's response. One crash suspends
 * it, and the revive pass every 100 ticks restores it, with crash and revive events sent on the
 * web server's event stream. Back-off doubles with each crash, the fifth crash leaves the check
 * dead through the revive pass, and only the revive command brings it back.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.pause;

import selmezo.checks.Check;
import selmezo.checks.CheckManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A check that throws is suspended, then killed on its fifth crash. The nuker check throws for a
 * held item missing from the item registry, which gives a real crash to drive this with.
 */
class CrashGuardTest {

    private static CheckManager checks;
    private static Check nuker;

    @BeforeAll
    static void boot() throws Exception {
        // The webserver port makes /api/events reachable on 49780 for the event stream.
        TestServer.boot(TestServer.ALERT_ONLY + "[webserver]\nport = 49780\n");
        checks = SelmeZo.getInstance().getCheckManager();
        nuker = checks.getChecks().stream().filter(c -> c.getName().equals("nuker")).findFirst().orElseThrow();
    }

    /** A player holding an unregistered item, who then starts breaking a block. */
    private static Runnable crasher(String name) {
        ServerPlayer player = TestServer.join(name);
        // The item sits in slot 0 before the action is returned, so every run of the action
        // crashes nuker again.
        TestServer.run(() -> player.m_150109_().f_35974_.set(0, new ItemStack(new Item(64), 1)));
        return () -> player.f_8906_.handlePlayerAction(
                new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, new BlockPos(0, 64, 2)));
    }

    @Test
    void aCrashSuspendsAndTheHundredTickPassRevivesWithEvents() throws Exception {
        Runnable crash = crasher("Crasher");
        // The stream is opened before the crash, so the crash and revive events are sent on it;
        // blank separator lines are filtered out.
        var stream = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:49780/api/events")).build(),
                HttpResponse.BodyHandlers.ofLines());
        Iterator<String> lines = stream.body().filter(l -> l.startsWith("event: ") || l.startsWith("data: ")).iterator();
        boolean[] states = onServer(() -> {
            crash.run();
            boolean suspended = !nuker.isActive() && nuker.getCrashCount() == 1;
            // One hundred ticks run the revive pass once, which reactivates nuker and resets its
            // crash count to 0.
            for (int i = 0; i < 100; i++) checks.tick();
            return new boolean[]{suspended, nuker.isActive() && nuker.getCrashCount() == 0};
        });
        assertTrue(states[0], "suspended after one crash");
        assertTrue(states[1], "revived by the pass every 100 ticks");
        // Lines are read on another thread under a ten-second limit, so a stream that stops short
        // fails the test instead of hanging it.
        List<String> events = CompletableFuture.supplyAsync(() -> List.of(lines.next(), lines.next(), lines.next(), lines.next()))
                .get(10, TimeUnit.SECONDS);
        assertEquals("event: crash", events.get(0));
        assertTrue(events.get(1).contains("\"action\":\"suspended\""), events.get(1));
        assertEquals("event: revive", events.get(2));
        assertEquals("data: {\"check\":\"nuker\"}", events.get(3));
    }

    @Test
    void backOffGrowsAndTheFifthCrashKills() {
        Runnable crash = crasher("Killer");
        String killed = onServer(() -> {
            for (int n = 1; n <= 4; n++) {
                crash.run();
                // Back-off doubles from 200 ms: 200, 400, 800 and 1600 ms for crashes 1 to 4. Each
                // is checked at its midpoint and again 50 ms past its end.
                long backOff = 200L << (n - 1);
                pause(backOff / 2);
                assertFalse(nuker.isActive(), "still suspended halfway through back-off " + n);
                pause(backOff / 2 + 50);
                assertTrue(nuker.isActive(), "active again after back-off " + n);
            }
            // The fifth crash kills the check; the 100-tick revive pass must leave it inactive
            // with a count of 5.
            crash.run();
            for (int i = 0; i < 100; i++) checks.tick();
            return nuker.isActive() + " " + nuker.getCrashCount();
        });
        assertEquals("false 5", killed, "dead, and the revive pass leaves it so");
        assertTrue(TestServer.console("selmezo crashguard status").contains("Dead: 1"));
        // The command revives even a dead check, which also leaves nuker active for any later
        // test.
        assertTrue(TestServer.console("selmezo crashguard revive nuker").contains("Revived check: nuker"));
        assertTrue(nuker.isActive());
    }
}
