/*
 * Boots once with no config file and no registry cache, then checks what a first start writes and
 * reports. That covers the help command named in the startup log, the generated TOML's sections
 * and its 25 punishment entries, and the 25 loaded checks. It also covers the changed registry
 * scan, the status endpoint answering without a token, and crashguard status. It then rewrites the
 * config to test loading an edited file and a malformed one. Finally it halts the server and
 * expects the webserver to stop and a fresh scan to find the first boot's cache unchanged.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import selmezo.config.SelmeZoConfig;
import selmezo.discovery.RegistryScanner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void bootsWritesConfigAndCacheAndAnswersConsole() throws Exception {
        // Removing the cache makes this boot scan from scratch, so hasChanged is true, and it
        // leaves a fresh cache for the second scanner at the end.
        Files.deleteIfExists(Path.of("selmezo-registry-cache.toml"));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Boot output is captured from System.err so the startup line can be searched; finally
        // restores the real stream even if boot throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            TestServer.boot(null);
        } finally {
            System.setErr(err);
        }
        SelmeZo mod = SelmeZo.getInstance();
        // The start's line names the command that answers with help.
        Matcher help = Pattern.compile("For help, type \"(.+)\"").matcher(log.toString(StandardCharsets.UTF_8));
        assertTrue(help.find());
        assertTrue(TestServer.console(help.group(1)).contains("/selmezo checks list"));

        String toml = Files.readString(Path.of("config", "selmezo.toml"));
        for (String key : new String[]{"[checks.payloadrate]", "max-vl", "[antixray]", "ray-trace-cache-ttl-ms",
                "[latency]", "[sandbox]", "aggressive-below-tps", "[webhook]", "[webserver]", "auth-token"}) {
            assertTrue(toml.contains(key), key);
        }
        // Splitting on the key gives one more piece than there are occurrences: 25 entries give 26
        // pieces.
        assertEquals(25, toml.split("punishment =").length - 1);
        assertEquals(25, mod.getCheckManager().checkCount());
        assertTrue(mod.getRegistryScanner().hasChanged());
        assertTrue(mod.getWebServer().isRunning());
        // The request carries no auth header, so a 200 shows the endpoint is open when auth-token
        // is unset.
        var status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:49773/api/status")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, status.statusCode(), "no token is set, so none is asked for");
        assertTrue(TestServer.console("selmezo crashguard status").contains("25/25 checks active"));

        // An edited max-vl is what the next load reads.
        Files.writeString(Path.of("config", "selmezo.toml"), toml.replaceFirst("max-vl = 50", "max-vl = 77"));
        assertEquals(77, SelmeZoConfig.load().checks.speed.maxVl);
        // A malformed file is logged with its stack trace, and every value is its default.
        Files.writeString(Path.of("config", "selmezo.toml"), "[checks.speed\nmax-vl = 77\n");
        // A one-element array holds the result because the lambda cannot assign a local variable.
        SelmeZoConfig[] malformed = new SelmeZoConfig[1];
        String warning = TestServer.logged(() -> malformed[0] = SelmeZoConfig.load());
        assertTrue(warning.contains("Config error, using defaults") && warning.contains("\tat "), warning);
        // 50 is speed's default, the same value that the edit above replaced.
        assertEquals(50, malformed[0].checks.speed.maxVl);

        TestServer.server.halt(true);
        assertFalse(mod.getWebServer().isRunning());
        RegistryScanner again = new RegistryScanner(TestServer.server);
        again.scan();
        assertFalse(again.hasChanged(), "the registries are cached from the first boot");
    }
}
