/*
 * Serves a browser dashboard and a JSON API over the JDK's built-in HttpServer. It reports check
 * status, server load, per-player violation levels and player details, and lets a client revive
 * checks or kick, ban, op and deop players. Every request enters handle, which serves favicon and
 * static files from the classpath under /web, streams server-sent events from /api/events, and
 * passes the rest of /api/ to handleApi after the DashboardAuth check when a token is required.
 * Game state is read on the HTTP worker threads, while actions that change players are queued onto
 * the server thread. The running flag is shared with every event stream, and stop clears it to end
 * their keepalive loops.
 */
package selmezo.webserver;

import selmezo.SelmeZo;
import selmezo.checks.Check;
import selmezo.checks.CheckManager;
import selmezo.network.PacketInterceptor;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraftforge.registries.ForgeRegistries;

public class WebServer {

    /**
     * Gson instances are thread-safe, so this one instance serves every worker thread.
     */
    private static final Gson GSON = new Gson();
    /**
     * Holds the connected event-stream clients; stop empties it and apiRevive pushes events
     * through it.
     */
    private final FlagBroadcaster broadcaster = new FlagBroadcaster();
    private final String bindAddress;
    private final int port;
    private final DashboardAuth auth;
    private HttpServer server;
    /**
     * Both flags are volatile because start, stop and setEnabled write them while HTTP worker
     * threads read them, most of all the loop in handleSse.
     */
    private volatile boolean enabled;
    private volatile boolean running;

    /**
     * Keys are extensions without the dot, matched against what sendStatic cuts after the last
     * dot; any other extension is sent as application/octet-stream.
     */
    private static final Map<String, String> MIME = Map.of(
            "html", "text/html; charset=utf-8", "js", "application/javascript",
            "css", "text/css", "png", "image/png", "ico", "image/x-icon", "svg", "image/svg+xml"
    );

    /**
     * Only stores settings; nothing binds until start is called, and start does nothing while
     * enabled is false.
     */
    public WebServer(boolean enabled, String bindAddress, int port, String authToken) {
        this.enabled = enabled;
        this.bindAddress = bindAddress;
        this.port = port;
        this.auth = new DashboardAuth(authToken);
    }

    public void start() {
        // Makes start idempotent: a second call while running, or any call while disabled, returns
        // without binding a second server to the same port.
        if (!enabled || running) return;
        try {
            this.server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
            server.createContext("/", this::handle);
            // A cached pool is needed because each open event stream keeps its worker thread busy
            // for as long as the client stays connected; a small fixed pool could be used up by
            // streams and leave API requests waiting.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            // running becomes true only after server.start returns; if binding throws IOException,
            // the error is logged and running stays false.
            running = true;
            SelmeZo.LOGGER.info("Dashboard on http://{}:{}", bindAddress, port);
        } catch (IOException e) { SelmeZo.LOGGER.error("Failed to start dashboard", e); }
    }

    /**
     * stop(1) waits at most one second for exchanges in progress; clearing running lets the
     * event-stream loops exit at their next wake-up, and the broadcaster is emptied so no later
     * event goes to a closed stream.
     */
    public void stop() { running = false; if (server != null) { server.stop(1); server = null; } broadcaster.clear(); }
    /**
     * The flag is set before start is called because start returns at once while enabled is false.
     */
    public void setEnabled(boolean e) { this.enabled = e; if (e) start(); else stop(); }
    public boolean isRunning() { return running; }
    public boolean isEnabled() { return enabled; }
    public FlagBroadcaster getBroadcaster() { return broadcaster; }

    private void handle(HttpExchange x) throws IOException {
        // Any exception from a handler is logged and answered with a 500 JSON body.
        try {
            String path = x.getRequestURI().getPath();
            if (path.equals("/favicon.ico")) { sendStatic(x, "/web/favicon.ico"); return; }
            // The event-stream path is matched before the general /api/ prefix, so it skips the
            // check below and runs its own in handleSse.
            if (path.startsWith("/api/events")) { handleSse(x); return; }
            if (path.startsWith("/api/")) {
                if (auth.required() && !auth.check(x)) { sendJson(x, 403, "{\"error\":\"unauthorized\"}"); return; }
                handleApi(x, path); return;
            }
            // The URL path is appended to /web, so "/" serves /web/index.html and "/app.js" serves
            // /web/app.js from the classpath.
            sendStatic(x, "/web" + (path.equals("/") ? "/index.html" : path));
        } catch (Exception e) { SelmeZo.LOGGER.error("Dashboard error", e); sendJson(x, 500, "{\"error\":\"internal error\"}"); }
    }

    /**
     * Exact paths are tested before prefixes, so "/api/vl" reaches apiVlAll while "/api/vl/Steve"
     * reaches the prefix test. The offsets 8 and 12 are the lengths of "/api/vl/" and
     * "/api/player/", which leaves only the player name.
     */
    private void handleApi(HttpExchange x, String path) throws IOException {
        if (path.equals("/api/status")) { apiStatus(x); return; }
        if (path.equals("/api/stats")) { apiStats(x); return; }
        if (path.equals("/api/checks")) { apiChecks(x); return; }
        if (path.equals("/api/vl")) { apiVlAll(x); return; }
        if (path.equals("/api/players")) { apiPlayers(x); return; }
        if (path.startsWith("/api/action/")) { apiAction(x, path); return; }
        if (path.startsWith("/api/vl/")) { apiVlPlayer(x, path.substring(8)); return; }
        if (path.startsWith("/api/player/")) { apiPlayer(x, path.substring(12)); return; }
        // Both the prefix and the suffix are required, so "/api/check/speed" alone gets the 404
        // below.
        if (path.startsWith("/api/check/") && path.endsWith("/revive")) { apiRevive(x, path); return; }
        sendJson(x, 404, "{\"error\":\"not found\"}");
    }

    private void apiStatus(HttpExchange x) throws IOException {
        CheckManager cm = SelmeZo.getInstance().getCheckManager();
        int act = 0, crash = 0;
        // A check counts as crashed only when it is inactive and its crash count has reached
        // CheckManager.MAX_CRASHES_BEFORE_KILL; an inactive check below that limit is counted in
        // neither total.
        for (Check c : cm.getChecks()) if (c.isActive()) act++; else if (c.getCrashCount() >= CheckManager.MAX_CRASHES_BEFORE_KILL) crash++;
        MinecraftServer srv = SelmeZo.getInstance().getServer();
        // Map.of forbids null values and takes at most ten pairs; this map has nine, and a missing
        // server is reported as 0 instead of null.
        sendJson(x, 200, GSON.toJson(Map.of(
            "uptime", System.currentTimeMillis() - SelmeZo.getInstance().getStartTime(), "checks", cm.checkCount(),
            "activeChecks", act, "crashedChecks", crash, "flagsToday", broadcaster.getFlagsToday(),
            "dashboardClients", broadcaster.count(), "webserverRunning", running,
            "playersOnline", srv != null ? srv.m_7416_() : 0,
            "maxPlayers", srv != null ? srv.m_7418_() : 0
        )));
    }

    private void apiStats(HttpExchange x) throws IOException {
        var rt = Runtime.getRuntime(); var srv = SelmeZo.getInstance().getServer();
        // Heap figures are whole mebibytes, so 536870912 bytes becomes 512.
        long used = (rt.totalMemory() - rt.freeMemory()) / 1048576, max = rt.maxMemory() / 1048576;
        // tps is 1000 divided by the avgTickMs value, capped at 20 and rounded to two places: 62.5
        // ms gives 16.0, and 40 ms gives 25, capped to 20.0. The floor of 1 in Math.max keeps a
        // zero tick time from dividing by zero (1000, then 20.0).
        sendJson(x, 200, GSON.toJson(Map.of(
            "tps", srv != null ? Math.round(Math.min(20.0, 1000.0 / Math.max(srv.m_129903_(), 1f)) * 100.0) / 100.0 : 0.0,
            "avgTickMs", srv != null ? Math.round(srv.m_129903_() * 100.0) / 100.0 : 0.0,
            "usedMem", used, "maxMem", max,
            "playersOnline", srv != null ? srv.m_7416_() : 0,
            "maxPlayers", srv != null ? srv.m_7418_() : 0,
            "tickCount", srv != null ? srv.m_129921_() : 0
        )));
    }

    private void apiChecks(HttpExchange x) throws IOException {
        // One entry per check, in the order getChecks returns them.
        List<Map<String, Object>> l = new ArrayList<>();
        for (Check c : SelmeZo.getInstance().getCheckManager().getChecks())
            l.add(Map.of("name", c.getName(), "crashes", c.getCrashCount(), "active", c.isActive()));
        sendJson(x, 200, GSON.toJson(l));
    }

    private void apiVlAll(HttpExchange x) throws IOException {
        Map<String, Object> d = new LinkedHashMap<>();
        var srv = SelmeZo.getInstance().getServer();
        var pm = SelmeZo.getInstance().getPunishmentManager();
        // Only online players appear, and a player whose tracker is missing or has no violations
        // is left out; LinkedHashMap keeps them in list order.
        if (srv != null) for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            var t = pm.getTracker(p.m_20148_());
            if (t != null && !t.getViolations().isEmpty()) {
                // Violations are copied before "total" is added, so the put lands in the copy and
                // not in the map the tracker returned.
                var v = new LinkedHashMap<>(t.getViolations());
                v.put("total", pm.getTotalVl(p.m_20148_()));
                d.put(p.m_6302_(), v);
            }
        }
        sendJson(x, 200, GSON.toJson(d));
    }

    private void apiVlPlayer(HttpExchange x, String name) throws IOException {
        var srv = SelmeZo.getInstance().getServer();
        // Returns 503 while the server is not available and 404 when no online player has that
        // name.
        if (srv == null) { sendJson(x, 503, "{\"error\":\"server not ready\"}"); return; }
        var p = srv.m_6846_().m_11255_(name);
        if (p == null) { sendJson(x, 404, "{\"error\":\"player not found\"}"); return; }
        var pm = SelmeZo.getInstance().getPunishmentManager();
        var t = pm.getTracker(p.m_20148_());
        // Without a tracker the reply is an empty object. A tracker with no violations still
        // yields an object holding only "total", whereas apiVlAll skips such players.
        if (t == null) { sendJson(x, 200, "{}"); return; }
        var v = new LinkedHashMap<>(t.getViolations());
        v.put("total", pm.getTotalVl(p.m_20148_()));
        sendJson(x, 200, GSON.toJson(v));
    }

    private void apiPlayers(HttpExchange x) throws IOException {
        var srv = SelmeZo.getInstance().getServer();
        if (srv == null) { sendJson(x, 503, "{\"error\":\"server not ready\"}"); return; }
        var pm = SelmeZo.getInstance().getPunishmentManager();
        List<Map<String, Object>> l = new ArrayList<>();
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            // LinkedHashMap is used because "vehicle" may be null and Map.of rejects nulls; it
            // also fixes the field order.
            var m = new LinkedHashMap<String, Object>();
            m.put("name", p.m_6302_());
            // Rounded to one decimal place: 17.46 becomes 17.5.
            m.put("health", Math.round(p.m_21223_() * 10.0) / 10.0);
            m.put("food", p.m_36324_().m_38702_());
            m.put("gamemode", p.f_8941_.m_9290_().m_46405_());
            m.put("ping", p.f_8943_);
            m.put("vl", pm.getTotalVl(p.m_20148_()));
            m.put("ip", p.m_9239_());
            var veh = p.m_20202_();
            // The vehicle is given as its entity type's registry key string, or null when there is
            // none.
            m.put("vehicle", veh != null ? ForgeRegistries.ENTITY_TYPES.getKey(veh.m_6095_()).toString() : null);
            l.add(m);
        }
        sendJson(x, 200, GSON.toJson(l));
    }

    private void apiPlayer(HttpExchange x, String name) throws IOException {
        var srv = SelmeZo.getInstance().getServer();
        if (srv == null) { sendJson(x, 503, "{\"error\":\"server not ready\"}"); return; }
        var p = srv.m_6846_().m_11255_(name);
        if (p == null) { sendJson(x, 404, "{\"error\":\"player not found\"}"); return; }
        var pm = SelmeZo.getInstance().getPunishmentManager();
        // bp may be null; in that case the position, motion, movement-flag, rtt and client fields
        // are left out of the reply entirely.
        var bp = PacketInterceptor.getBeansPlayer(p);

        var d = new LinkedHashMap<String, Object>();
        d.put("name", p.m_6302_());
        d.put("health", Math.round(p.m_21223_() * 10.0) / 10.0);
        d.put("maxHealth", Math.round(p.m_21233_() * 10.0) / 10.0);
        d.put("food", p.m_36324_().m_38702_());
        d.put("saturation", Math.round(p.m_36324_().m_38722_() * 10.0) / 10.0);
        d.put("gamemode", p.f_8941_.m_9290_().m_46405_());
        d.put("ping", p.f_8943_);
        d.put("ip", p.m_9239_());
        d.put("xp", p.f_36078_);
        d.put("dimension", p.m_9236_().m_46472_().m_135782_().toString());
        d.put("isOp", srv.m_6846_().m_11303_(p.m_36316_()));
        d.put("vl", pm.getTotalVl(p.m_20148_()));

        if (bp != null) {
            var s = bp.getState();
            // Positions are rounded to three places and deltas to four: r3(12.34567) is 12.346 and
            // r4(0.078412) is 0.0784.
            d.put("x", r3(s.x)); d.put("y", r3(s.y)); d.put("z", r3(s.z));
            d.put("dx", r4(s.dx)); d.put("dy", r4(s.dy)); d.put("dz", r4(s.dz));
            d.put("onGround", s.onGround); d.put("flying", s.isFlying);
            d.put("gliding", s.isGliding); d.put("sneaking", s.isSneaking); d.put("sprinting", s.isSprinting);
            d.put("rtt", r1(bp.getLatencyTracker().smoothedRttMs()));
            d.put("client", bp.getClientInfo().describe());
        }

        List<String> effects = new ArrayList<>();
        // Each effect becomes the registry key's path, the value of m_19564_ plus one, and a
        // duration that formatDuration reads as a tick count.
        for (var eff : p.m_21220_()) {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(eff.m_19544_());
            effects.add(key.m_135815_() + " " + (eff.m_19564_()+1) + " (" + formatDuration(eff.m_19557_()) + ")");
        }
        // An empty effect list is stored as null rather than as an empty array.
        d.put("effects", effects.isEmpty() ? null : effects);

        var veh = p.m_20202_();
        d.put("vehicle", veh != null ? ForgeRegistries.ENTITY_TYPES.getKey(veh.m_6095_()).toString() : null);

        sendJson(x, 200, GSON.toJson(d));
    }

    private void apiRevive(HttpExchange x, String path) throws IOException {
        // Only POST is accepted, so a plain GET of the URL changes nothing.
        if (!"POST".equals(x.getRequestMethod())) { sendJson(x, 405, "{\"error\":\"POST required\"}"); return; }
        // strip "/api/check/" prefix and "/revive" suffix
        String name = path.substring(11, path.length() - 7);
        // The first check whose name equals the path segment exactly is revived, announced to
        // stream clients as a "revive" event and reported back; with no match the reply is 404.
        for (Check c : SelmeZo.getInstance().getCheckManager().getChecks())
            if (c.getName().equals(name)) { c.revive(); broadcast("revive", "{\"check\":\"" + name + "\"}"); sendJson(x, 200, "{\"revived\":true,\"check\":\"" + name + "\"}"); return; }
        sendJson(x, 404, "{\"error\":\"check not found\"}");
    }

    private void apiAction(HttpExchange x, String path) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) { sendJson(x, 405, "{\"error\":\"POST required\"}"); return; }
        var srv = SelmeZo.getInstance().getServer();
        if (srv == null) { sendJson(x, 503, "{\"error\":\"server not ready\"}"); return; }

        // path after "/api/action/" is "<action>/<player>"; the action itself is queued onto the
        // server thread, which owns the player list, the ban list and the connections
        String[] parts = path.substring(12).split("/", 2);
        // A split limit of 2 keeps everything after the first slash as the name: "kick/Steve"
        // gives ["kick","Steve"], while "kick" alone gives one part and a 400.
        if (parts.length != 2) { sendJson(x, 400, "{\"error\":\"bad path\"}"); return; }
        String action = parts[0], playerName = parts[1];

        // The player is looked up on this HTTP thread, so an unknown name gets a 404 before
        // anything is queued.
        var p = srv.m_6846_().m_11255_(playerName);
        if (p == null) { sendJson(x, 404, "{\"error\":\"player not found\"}"); return; }

        switch (action) {
            case "ban" -> {
                // Both steps run in one queued task, with the ban entry added before the message
                // is sent through f_8906_.
                srv.execute(() -> {
                    srv.m_6846_().m_11295_().m_11381_(new UserBanListEntry(p.m_36316_()));
                    p.f_8906_.m_9942_(Component.m_237113_("Banned via SelmeZo dashboard"));
                });
                // The log line and success reply come right after queuing, so success means the
                // task was handed to the server thread, not that it has run.
                SelmeZo.LOGGER.warn("Dashboard: banned {}", playerName);
                sendJson(x, 200, "{\"success\":true,\"action\":\"ban\",\"player\":\"" + playerName + "\"}");
            }
            case "kick" -> {
                srv.execute(() -> p.f_8906_.m_9942_(Component.m_237113_("Kicked via SelmeZo dashboard")));
                SelmeZo.LOGGER.warn("Dashboard: kicked {}", playerName);
                sendJson(x, 200, "{\"success\":true,\"action\":\"kick\",\"player\":\"" + playerName + "\"}");
            }
            case "op" -> {
                srv.execute(() -> srv.m_6846_().m_5749_(p.m_36316_()));
                SelmeZo.LOGGER.warn("Dashboard: opped {}", playerName);
                sendJson(x, 200, "{\"success\":true,\"action\":\"op\",\"player\":\"" + playerName + "\"}");
            }
            case "deop" -> {
                srv.execute(() -> srv.m_6846_().m_5750_(p.m_36316_()));
                SelmeZo.LOGGER.warn("Dashboard: deopped {}", playerName);
                sendJson(x, 200, "{\"success\":true,\"action\":\"deop\",\"player\":\"" + playerName + "\"}");
            }
            // Unknown actions are rejected only after the player lookup, so an unknown action for
            // an offline player is answered with 404.
            default -> sendJson(x, 400, "{\"error\":\"unknown action\"}");
        }
    }

    private void handleSse(HttpExchange x) throws IOException {
        // Applies the same token rule as the other API paths, because handle routes this path
        // before its general check.
        if (auth.required() && !auth.check(x)) { sendJson(x, 403, "{\"error\":\"unauthorized\"}"); return; }
        x.getResponseHeaders().add("Content-Type", "text/event-stream; charset=utf-8");
        x.getResponseHeaders().add("Cache-Control", "no-cache");
        x.getResponseHeaders().add("Connection", "keep-alive");
        // A length of 0 makes HttpServer use chunked encoding, so the stream can stay open and
        // take writes without a fixed size.
        x.sendResponseHeaders(200, 0);
        var client = new FlagBroadcaster.SseClient(x.getResponseBody());
        broadcaster.add(client);
        // This worker thread loops until stop clears running, writing an SSE comment line (a ':'
        // line, which event-stream clients ignore) every 10 seconds. The finally removes the
        // client whether the loop ends normally, by interrupt or by an exception.
        try { while (running) { client.write(": keepalive\n\n"); Thread.sleep(10000); } }
        catch (InterruptedException ignored) {} finally { broadcaster.remove(client); }
    }

    /**
     * Events sent here reach every stream registered in handleSse.
     */
    private void broadcast(String type, String data) { broadcaster.broadcast(type, data); }

    private void sendStatic(HttpExchange x, String rp) throws IOException {
        // A null stream means there is no such resource, answered as a JSON 404.
        var in = getClass().getResourceAsStream(rp);
        if (in == null) { sendJson(x, 404, "{\"error\":\"not found\"}"); return; }
        byte[] data = in.readAllBytes(); in.close();
        // The extension is taken after the last dot of the whole resource path, so
        // "/web/app.min.js" maps to "js".
        String ext = rp.contains(".") ? rp.substring(rp.lastIndexOf('.')+1) : "";
        x.getResponseHeaders().add("Content-Type", MIME.getOrDefault(ext, "application/octet-stream"));
        x.getResponseHeaders().add("Cache-Control", "no-cache");
        // The exact byte count is declared, so the full array has to be written before the body is
        // closed.
        x.sendResponseHeaders(200, data.length);
        x.getResponseBody().write(data); x.getResponseBody().close();
    }

    private void sendJson(HttpExchange x, int code, String json) throws IOException {
        // The declared length is the UTF-8 byte count, not the character count, so player names
        // with non-ASCII letters are still framed correctly.
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b); x.getResponseBody().close();
    }

    /**
     * Integer division drops partial seconds: 1500 ticks is 75 s, shown as "1m 15s", while 1190
     * ticks is "59s".
     */
    private static String formatDuration(int ticks) {
        int secs = ticks / 20;
        if (secs < 60) return secs + "s";
        return (secs / 60) + "m " + (secs % 60) + "s";
    }

    /**
     * Each helper rounds to a fixed number of places through Math.round; r1(42.26) is 42.3.
     */
    private static double r3(double v) { return Math.round(v * 1000.0) / 1000.0; }
    private static double r4(double v) { return Math.round(v * 10000.0) / 10000.0; }
    private static double r1(double v) { return Math.round(v * 10.0) / 10.0; }
}
