/*
 * Drives SelmeZo's HTTP dashboard over a real socket while players are online. boot starts the
 * server with a webserver section on port 49779 and an auth token. request sends any method with
 * an optional Bearer header, and get wraps it for authorized GETs that must answer 200, returning
 * the parsed JSON. The tests join players through TestServer and raise VL with bad-pitch move
 * packets. They then read status, stats, players and violation levels, post kick, ban, op and deop
 * actions, follow the event stream, revive a killed check, and switch the web server off and on
 * from the console.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import selmezo.checks.Check;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard's page and API, on the stand-in server with players online. */
class DashboardTest {

    /**
     * BASE and the config string in boot both name port 49779; changing one without the other
     * sends every request to a port nothing listens on.
     */
    private static final String BASE = "http://127.0.0.1:49779";
    /**
     * One client serves every test, including the long-lived event stream request.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Runs once for the class; the webserver TOML section is appended to TestServer.ALERT_ONLY,
     * and its token is the one every authorized call below must send.
     */
    @BeforeAll
    static void boot() throws Exception {
        TestServer.boot(TestServer.ALERT_ONLY + "[webserver]\nport = 49779\nauth-token = \"s3cret\"\n");
    }

    /**
     * Every method goes out with an empty body, so POST actions carry their meaning only in the
     * path. A null token leaves out the Authorization header entirely, which is how the
     * unauthenticated page and the 403 cases are produced. The call blocks until the whole body is
     * read as a string.
     */
    private static HttpResponse<String> request(String method, String path, String token) throws Exception {
        var builder = HttpRequest.newBuilder(URI.create(BASE + path)).method(method, HttpRequest.BodyPublishers.noBody());
        if (token != null) builder.header("Authorization", "Bearer " + token);
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always sends the configured token and fails the test on any status but 200, with the path as
     * the message, so callers can chain straight into JSON accessors.
     */
    private static JsonElement get(String path) throws Exception {
        HttpResponse<String> response = request("GET", path, "s3cret");
        assertEquals(200, response.statusCode(), path);
        return JsonParser.parseString(response.body());
    }

    /**
     * Pitch 95 is out of range, and the badpackets assertions below rely on each packet adding VL;
     * all the packets are sent inside one TestServer.run.
     */
    private static void flagBadPitch(ServerPlayer player, int times) {
        TestServer.run(() -> {
            for (int i = 0; i < times; i++) player.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Rot(0, 95, true));
        });
    }

    @Test
    void pageAndEndpointsShowTheServersState() throws Exception {
        ServerPlayer player = TestServer.join("Viewer");
        // x 1.23456 is chosen so the player detail can be checked for rounding: to three decimals
        // it becomes 1.235.
        TestServer.run(() -> TestServer.move(player, 1.23456, 64, 0, true));
        flagBadPitch(player, 20);

        // The page and favicon are fetched with no token and still answer 200, unlike the /api
        // paths rejected at the end.
        var page = request("GET", "/", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertEquals(200, request("GET", "/favicon.ico", null).statusCode());

        // The count of 25 checks is asserted twice: as a number in status and as the length of the
        // checks array.
        var status = get("/api/status").getAsJsonObject();
        assertEquals(1, status.get("playersOnline").getAsInt());
        assertEquals(25, status.get("checks").getAsInt());
        var stats = get("/api/stats").getAsJsonObject();
        assertTrue(stats.get("tickCount").getAsInt() > 0);
        assertEquals(20.0, stats.get("tps").getAsDouble(), "ticks take under 50 ms, and a server runs 20 a second at most");
        assertEquals(25, get("/api/checks").getAsJsonArray().size());
        // status above asserts one player online, so index 0 of the players array is Viewer.
        var listed = get("/api/players").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Viewer", listed.get("name").getAsString());
        assertTrue(listed.get("vl").getAsInt() > 0);
        var details = get("/api/player/Viewer").getAsJsonObject();
        assertEquals("minecraft:overworld", details.get("dimension").getAsString());
        assertEquals("survival", details.get("gamemode").getAsString());
        assertEquals(1.235, details.get("x").getAsDouble(), "coordinates to 3 decimals");
        // /api/vl maps each player name to an object of per-check VL, read here by the key
        // badpackets.
        assertTrue(get("/api/vl").getAsJsonObject().getAsJsonObject("Viewer").get("badpackets").getAsInt() > 0);
        assertTrue(get("/api/vl/Viewer").getAsJsonObject().get("total").getAsInt() > 0);
        // An unknown name answers 404 rather than an empty object.
        assertEquals(404, request("GET", "/api/player/Nobody", "s3cret").statusCode());

        // Both a wrong token and a missing one give 403. The event stream takes its token as a
        // query parameter instead of a header.
        assertEquals(403, request("GET", "/api/status", "wrong").statusCode());
        assertEquals(403, request("GET", "/api/status", null).statusCode());
        assertEquals(403, request("GET", "/api/events?token=wrong", null).statusCode());
    }

    @Test
    void actionsKickBanOpAndDeop() throws Exception {
        ServerPlayer staff = TestServer.join("Mod");
        ServerPlayer kicked = TestServer.join("Kicked");
        ServerPlayer banned = TestServer.join("Banned");
        var players = TestServer.server.m_6846_();

        assertEquals(200, request("POST", "/api/action/op/Mod", "s3cret").statusCode());
        // Each action's effect is read only after an empty TestServer.run, not straight after the
        // HTTP reply.
        TestServer.run(() -> {});
        assertTrue(players.m_11303_(staff.m_36316_()));
        assertEquals(200, request("POST", "/api/action/deop/Mod", "s3cret").statusCode());
        TestServer.run(() -> {});
        assertFalse(players.m_11303_(staff.m_36316_()));

        assertEquals(200, request("POST", "/api/action/kick/Kicked", "s3cret").statusCode());
        TestServer.run(() -> {});
        // A disconnect packet must be among those the kicked player received, and m_11255_ must
        // give null for the name afterwards.
        assertTrue(kicked.f_8906_.received.stream().anyMatch(p -> p instanceof ClientboundDisconnectPacket));
        assertNull(players.m_11255_("Kicked"));

        assertEquals(200, request("POST", "/api/action/ban/Banned", "s3cret").statusCode());
        TestServer.run(() -> {});
        assertNull(players.m_11255_("Banned"));
        // TestServer.join yields null for the banned name, which is the test's sign that the login
        // was refused.
        assertNull(TestServer.join("Banned"), "a banned player cannot come back");
        // The action paths accept only POST; a GET on the same path gets 405.
        assertEquals(405, request("GET", "/api/action/kick/Mod", "s3cret").statusCode());
    }

    @Test
    void flagsReachTheEventStreamAndADeadCheckCanBeRevived() throws Exception {
        ServerPlayer player = TestServer.join("Streamed");
        // The stream is opened before anything is flagged, so the event cannot be missed. ofLines
        // lets the body be read line by line while the connection stays open.
        var stream = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/api/events?token=s3cret")).build(),
                HttpResponse.BodyHandlers.ofLines());
        assertEquals(200, stream.statusCode());
        // Reading runs on another thread so this one can trigger the flag. It takes the first
        // Server-Sent Events data line naming the player, or an empty string if the stream ends
        // first.
        CompletableFuture<String> flag = CompletableFuture.supplyAsync(() -> {
            try (Stream<String> lines = stream.body()) {
                return lines.filter(line -> line.startsWith("data: ") && line.contains("Streamed")).findFirst().orElse("");
            }
        });
        flagBadPitch(player, 1);
        // Waits at most 10 seconds; a stream that never delivers the line fails here with a
        // timeout.
        String data = flag.get(10, TimeUnit.SECONDS);
        assertTrue(data.contains("\"check\":\"badpackets\""), data);

        // The check is killed inside onServer, and the same Check object is returned so isActive
        // can be read after the revive request.
        Check nuker = TestServer.onServer(() -> {
            Check c = SelmeZo.getInstance().getCheckManager().getChecks().stream()
                    .filter(x -> x.getName().equals("nuker")).findFirst().orElseThrow();
            c.kill();
            return c;
        });
        assertEquals(200, request("POST", "/api/check/nuker/revive", "s3cret").statusCode());
        // No TestServer.run separates the 200 reply from this read, so the revive must already
        // have taken effect when the reply arrives.
        assertTrue(nuker.isActive());
    }

    @Test
    void theWebserverCommandStopsAndRestartsIt() throws Exception {
        assertTrue(TestServer.console("selmezo webserver off").contains("Web server disabled"));
        // With the server off the port is closed, so the request fails with IOException rather
        // than an HTTP status; the bare webserver command then reports it stopped.
        assertThrows(IOException.class, () -> request("GET", "/api/status", "s3cret"));
        assertTrue(TestServer.console("selmezo webserver").contains("stopped"));
        TestServer.console("selmezo webserver on");
        assertEquals(200, request("GET", "/api/status", "s3cret").statusCode());
    }
}
