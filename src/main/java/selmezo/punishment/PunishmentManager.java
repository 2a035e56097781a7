/*
 * Keeps running violation levels per player and per check, and acts on each flag reported through
 * flag. A flag adds to that check's level, logs it, alerts operators who have alerts enabled, and
 * publishes a JSON event through the web server when one is running. If the check's configured
 * maxVl is reached, the configured punishment runs. Levels drop only through decayAll or by
 * removing the player.
 */
package selmezo.punishment;

import selmezo.SelmeZo;
import selmezo.command.SelmeZoCommands;
import selmezo.config.SelmeZoConfig;
import selmezo.webserver.WebServer;

import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserBanListEntry;

public class PunishmentManager {

    private static final Gson GSON = new Gson();

    private final SelmeZoConfig config;
    /**
     * Concurrent map, so flags and decay from different threads can create and read trackers
     * without extra locking.
     */
    private final Map<UUID, ViolationTracker> trackers = new ConcurrentHashMap<>();

    public PunishmentManager(SelmeZoConfig config) {
        this.config = config;
    }

    public void flag(UUID playerId, ServerPlayer player, String check, int vl) {
        ViolationTracker tracker = trackers.computeIfAbsent(playerId, id -> new ViolationTracker());
        // The returned total is this check's level alone, not the sum over all checks. A speed
        // level of 3 flagged with 2 gives 5.
        int total = tracker.add(check, vl);

        SelmeZo.LOGGER.warn("{} flagged {} (VL: {})", player.m_6302_(), check, total);

        // Every online operator who has not turned alerts off with /selmezo alerts sees the flag.
        PlayerList players = player.m_20194_().m_6846_();
        Component alert = Component.m_237113_("§6[SelmeZo] §e" + player.m_6302_() + " §7flagged §c" + check + " §8(VL " + total + ")");
        for (ServerPlayer staff : players.m_11314_()) {
            if (players.m_11303_(staff.m_36316_()) && SelmeZoCommands.hasAlerts(staff.m_20148_())) {
                staff.m_213846_(alert);
            }
        }

        // Broadcast flag through the web server
        WebServer ws = SelmeZo.getInstance().getWebServer();
        if (ws != null) {
            // The payload carries name, check, per-check level and a Unix time in seconds,
            // serialised with the shared Gson instance.
            ws.getBroadcaster().broadcast("flag", GSON.toJson(Map.of(
                "player", player.m_6302_(),
                "check", check,
                "vl", total,
                "timestamp", System.currentTimeMillis() / 1000
            )));
        }

        SelmeZoConfig.CheckEntry entry = getCheckEntry(check);
        // The tracker is not reset after punishment, so every later flag for the same check at or
        // above maxVl runs the punishment again. Check names without a config entry are tracked
        // and alerted but never punished.
        if (entry != null && total >= entry.maxVl) {
            execute(player, check, total, entry.punishment);
        }
    }

    private SelmeZoConfig.CheckEntry getCheckEntry(String check) {
        // Maps the lowercase check names used by flag to their config entries. An unknown name
        // returns null.
        return switch (check) {
            case "speed" -> config.checks.speed;
            case "flight" -> config.checks.flight;
            case "phase" -> config.checks.phase;
            case "nofall" -> config.checks.noFall;
            case "timer" -> config.checks.timer;
            case "velocity" -> config.checks.velocity;
            case "reach" -> config.checks.reach;
            case "autoclicker" -> config.checks.autoClicker;
            case "dupe" -> config.checks.dupe;
            case "badpackets" -> config.checks.badPackets;
            case "scaffold" -> config.checks.scaffold;
            case "fastbreak" -> config.checks.fastBreak;
            case "fastplace" -> config.checks.fastPlace;
            case "nuker" -> config.checks.nuker;
            case "attackcooldown" -> config.checks.attackCooldown;
            case "jesus" -> config.checks.jesus;
            case "pingspoof" -> config.checks.pingSpoof;
            case "elytra" -> config.checks.elytra;
            case "vehicle" -> config.checks.vehicle;
            case "autoblock" -> config.checks.autoBlock;
            case "hitbox" -> config.checks.hitBox;
            case "container" -> config.checks.container;
            case "creativematch" -> config.checks.creativeMatch;
            case "packetorder" -> config.checks.packetOrder;
            case "payloadrate" -> config.checks.payloadRate;
            default -> null;
        };
    }

    private void execute(ServerPlayer player, String check, int vl, String punishment) {
        // Punishment strings other than kick, ban and alert are ignored. A ban first disconnects
        // the player with a message and then adds the player's profile to the ban list.
        switch (punishment) {
            case "kick" -> {
                player.f_8906_.m_9942_(Component.m_237113_("SelmeZo: " + check + " (VL " + vl + ")"));
            }
            case "ban" -> {
                player.f_8906_.m_9942_(Component.m_237113_("SelmeZo: Banned for " + check));
                player.m_20194_().m_6846_().m_11295_().m_11381_(new UserBanListEntry(player.m_36316_()));
            }
            case "alert" -> {
                SelmeZo.LOGGER.warn("[SelmeZo] {} flagged {} (VL {}) — alert only", player.m_6302_(), check, vl);
            }
            default -> {
            }
        }
    }

    /**
     * Returns null for a player who has never been flagged or who has been removed.
     */
    public ViolationTracker getTracker(UUID uuid) {
        return trackers.get(uuid);
    }

    public void decayAll(int amount) {
        for (ViolationTracker tracker : trackers.values()) {
            tracker.decay(amount);
        }
    }

    /**
     * Sums the levels of every check for the player, and gives 0 when the player has no tracker.
     */
    public int getTotalVl(UUID uuid) {
        var t = trackers.get(uuid);
        return t != null ? t.total() : 0;
    }

    /**
     * Drops all of the player's levels, so the next flag starts from zero.
     */
    public void removePlayer(UUID uuid) {
        trackers.remove(uuid);
    }
}
