/*
 * Holds the enabled checks and runs each active one against every packet, so that one crashing
 * check does not stop the others. A check that throws is suspended with a doubling delay, and it
 * is killed once its crash count reaches the limit. On every 100th call, tick revives checks that
 * are still inactive but under the limit, which also zeroes their count. setEnabled adds or
 * removes checks at runtime by lower-case key. Crash and revive events are sent as JSON to the web
 * broadcaster when one exists.
 */
package selmezo.checks;

import selmezo.SelmeZo;
import selmezo.checks.combat.AttackCooldownCheck;
import selmezo.checks.combat.AutoBlockCheck;
import selmezo.checks.combat.AutoClickerCheck;
import selmezo.checks.combat.HitBoxCheck;
import selmezo.checks.combat.ReachCheck;
import selmezo.checks.inventory.ContainerCheck;
import selmezo.checks.inventory.CreativeMatchCheck;
import selmezo.checks.inventory.DupeCheck;
import selmezo.checks.movement.ElytraCheck;
import selmezo.checks.movement.FlightCheck;
import selmezo.checks.movement.JesusCheck;
import selmezo.checks.movement.NoFallCheck;
import selmezo.checks.movement.PhaseCheck;
import selmezo.checks.movement.SpeedCheck;
import selmezo.checks.movement.TimerCheck;
import selmezo.checks.movement.VehicleCheck;
import selmezo.checks.movement.VelocityCheck;
import selmezo.checks.protocol.BadPacketsCheck;
import selmezo.checks.protocol.PacketOrderCheck;
import selmezo.checks.protocol.PayloadRateCheck;
import selmezo.checks.protocol.PingSpoofCheck;
import selmezo.checks.world.FastBreakCheck;
import selmezo.checks.world.FastPlaceCheck;
import selmezo.checks.world.NukerCheck;
import selmezo.checks.world.ScaffoldCheck;
import selmezo.config.SelmeZoConfig;
import selmezo.core.BeansPlayer;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.topx.topeatlib.concurrent.LagMonitor;

public class CheckManager {

    /**
     * This is the crash count at which a check is killed instead of suspended;
     * reviveSuspendedChecks also uses it to leave killed checks alone.
     */
    public static final int MAX_CRASHES_BEFORE_KILL = 5;
    private static final long REVIVE_INTERVAL_TICKS = 100;
    private static final long INITIAL_SUSPEND_MS = 200;
    private static final long MAX_SUSPEND_MS = 10_000;
    private static final Gson GSON = new Gson();

    /**
     * The list is copy-on-write, so runAll and the other loops iterate a snapshot while setEnabled
     * adds or removes checks.
     */
    private final List<Check> checks = new CopyOnWriteArrayList<>();
    /**
     * Counts tick calls since the last revive pass, from 0 up to REVIVE_INTERVAL_TICKS.
     */
    private long reviveTickCounter = 0;

    public CheckManager() {
        var cfg = SelmeZo.getInstance().getConfig().checks;
        if (cfg.speed.enabled) checks.add(new SpeedCheck());
        if (cfg.flight.enabled) checks.add(new FlightCheck());
        if (cfg.phase.enabled) checks.add(new PhaseCheck());
        if (cfg.noFall.enabled) checks.add(new NoFallCheck());
        if (cfg.timer.enabled) checks.add(new TimerCheck());
        if (cfg.velocity.enabled) checks.add(new VelocityCheck());
        if (cfg.reach.enabled) checks.add(new ReachCheck());
        if (cfg.autoClicker.enabled) checks.add(new AutoClickerCheck());
        if (cfg.dupe.enabled) checks.add(new DupeCheck());

        if (cfg.badPackets.enabled) checks.add(new BadPacketsCheck());
        if (cfg.scaffold.enabled) checks.add(new ScaffoldCheck());
        if (cfg.fastBreak.enabled) checks.add(new FastBreakCheck());
        if (cfg.fastPlace.enabled) checks.add(new FastPlaceCheck());
        if (cfg.nuker.enabled) checks.add(new NukerCheck());
        if (cfg.attackCooldown.enabled) checks.add(new AttackCooldownCheck());
        if (cfg.jesus.enabled) checks.add(new JesusCheck());

        if (cfg.pingSpoof.enabled) checks.add(new PingSpoofCheck());
        if (cfg.elytra.enabled) checks.add(new ElytraCheck());
        if (cfg.vehicle.enabled) checks.add(new VehicleCheck());
        if (cfg.autoBlock.enabled) checks.add(new AutoBlockCheck());
        if (cfg.hitBox.enabled) checks.add(new HitBoxCheck());
        if (cfg.container.enabled) checks.add(new ContainerCheck());
        if (cfg.creativeMatch.enabled) checks.add(new CreativeMatchCheck());
        if (cfg.packetOrder.enabled) checks.add(new PacketOrderCheck());
        if (cfg.payloadRate.enabled) checks.add(new PayloadRateCheck());
    }

    public void runAll(BeansPlayer player, Object packet) {
        // A cancel asked for while one packet is checked belongs to that packet alone, so one the
        // hook never read is dropped here.
        for (Check check : checks) check.consumeCancel();
        // Stale cancels are cleared before the lag tests below, so a packet skipped for lag still
        // leaves no cancel behind for the next one.
        LagMonitor serverLag = SelmeZo.getInstance().getLagMonitor();
        if (serverLag != null && serverLag.shouldSkipChecks()) return;

        // A lagging player gets no checks at all for this packet, and neither does anyone while
        // the server lag monitor asks to skip.
        if (player.getLatencyTracker().isPlayerLagging()) return;

        for (Check check : checks) {
            if (!check.isActive()) continue;
            // Only Exception is caught; the crash is counted and handled, and the loop goes on to
            // the remaining checks.
            try {
                check.check(player, packet);
            } catch (Exception e) {
                handleCheckCrash(check, e);
            }
        }
    }

    public void tick() {
        reviveTickCounter++;
        // The counter reaches the interval on every 100th call and then starts over.
        if (reviveTickCounter >= REVIVE_INTERVAL_TICKS) {
            reviveTickCounter = 0;
            reviveSuspendedChecks();
        }
    }

    private void handleCheckCrash(Check check, Exception e) {
        check.recordCrash();
        int crashes = check.getCrashCount();
        SelmeZo.LOGGER.error("Check {} crashed (crash #{})", check.getName(), crashes, e);

        String action;
        if (crashes >= MAX_CRASHES_BEFORE_KILL) {
            // A killed check keeps its crash count at or above the limit, so reviveSuspendedChecks
            // never picks it up again.
            check.kill();
            action = "killed";
            SelmeZo.LOGGER.error("Check {} permanently disabled after {} crashes — server restart required to re-enable",
                    check.getName(), crashes);
        } else {
            // Exponential backoff, capped
            long suspendMs = Math.min(INITIAL_SUSPEND_MS * (1L << (crashes - 1)), MAX_SUSPEND_MS);
            check.suspend(suspendMs);
            action = "suspended";
            SelmeZo.LOGGER.warn("Check {} suspended for {}ms (crash #{})", check.getName(), suspendMs, crashes);
        }

        // The web server may be absent, and then the event is only logged.
        var ws = SelmeZo.getInstance().getWebServer();
        if (ws != null) {
            ws.getBroadcaster().broadcast("crash", GSON.toJson(Map.of(
                    "check", check.getName(), "crashes", crashes, "action", action)));
        }
    }

    private void reviveSuspendedChecks() {
        for (Check check : checks) {
            // isActive turns true by itself once the deadline passes, so only checks still inside
            // their suspension at this pass are revived here, and revive zeroes their crash count.
            if (!check.isActive() && check.getCrashCount() < MAX_CRASHES_BEFORE_KILL) {
                check.revive();
                SelmeZo.LOGGER.info("Check {} revived after suspension", check.getName());
                var ws = SelmeZo.getInstance().getWebServer();
                if (ws != null) {
                    ws.getBroadcaster().broadcast("revive", GSON.toJson(Map.of("check", check.getName())));
                }
            }
        }
    }

    public int activeCheckCount() {
        int count = 0;
        for (Check c : checks) if (c.isActive()) count++;
        return count;
    }

    /**
     * Returns the first check in list order that is an instance of type and is active; an inactive
     * instance is passed over, and null comes back when none qualifies.
     */
    public <T extends Check> T getCheck(Class<T> type) {
        for (Check c : checks) {
            if (type.isInstance(c) && c.isActive()) return (T) c;
        }
        return null;
    }

    /**
     * Returns false only for a key with no config entry. For a known key it returns true whether
     * or not the list changed, and it never writes the config's enabled flag.
     */
    public boolean setEnabled(String name, boolean enabled) {
        var cfg = SelmeZo.getInstance().getConfig().checks;
        Object entry = getConfigEntry(cfg, name);
        if (entry == null) return false;

        // Presence is decided by comparing each check's getName() with the key, which also
        // prevents a second instance with the same name.
        if (enabled && !hasCheck(name)) {
            Check check = createCheck(name);
            if (check != null) checks.add(check);
        } else if (!enabled) {
            // Removing drops the instance along with its crash state; enabling it later creates a
            // fresh one with a zero count.
            checks.removeIf(c -> c.getName().equals(name));
        }
        return true;
    }

    private boolean hasCheck(String name) {
        return checks.stream().anyMatch(c -> c.getName().equals(name));
    }

    /**
     * Uses the same 25 keys as getConfigEntry; a key known there but missing here makes setEnabled
     * return true without adding anything.
     */
    private Check createCheck(String name) {
        return switch (name) {
            case "speed" -> new SpeedCheck();
            case "flight" -> new FlightCheck();
            case "phase" -> new PhaseCheck();
            case "nofall" -> new NoFallCheck();
            case "timer" -> new TimerCheck();
            case "velocity" -> new VelocityCheck();
            case "reach" -> new ReachCheck();
            case "autoclicker" -> new AutoClickerCheck();
            case "dupe" -> new DupeCheck();
            case "badpackets" -> new BadPacketsCheck();
            case "scaffold" -> new ScaffoldCheck();
            case "fastbreak" -> new FastBreakCheck();
            case "fastplace" -> new FastPlaceCheck();
            case "nuker" -> new NukerCheck();
            case "attackcooldown" -> new AttackCooldownCheck();
            case "jesus" -> new JesusCheck();
            case "pingspoof" -> new PingSpoofCheck();
            case "elytra" -> new ElytraCheck();
            case "vehicle" -> new VehicleCheck();
            case "autoblock" -> new AutoBlockCheck();
            case "hitbox" -> new HitBoxCheck();
            case "container" -> new ContainerCheck();
            case "creativematch" -> new CreativeMatchCheck();
            case "packetorder" -> new PacketOrderCheck();
            case "payloadrate" -> new PayloadRateCheck();
            default -> null;
        };
    }

    /**
     * Serves as the list of valid keys; the returned object is only tested for null.
     */
    private Object getConfigEntry(SelmeZoConfig.ChecksConfig cfg, String name) {
        return switch (name) {
            case "speed" -> cfg.speed;
            case "flight" -> cfg.flight;
            case "phase" -> cfg.phase;
            case "nofall" -> cfg.noFall;
            case "timer" -> cfg.timer;
            case "velocity" -> cfg.velocity;
            case "reach" -> cfg.reach;
            case "autoclicker" -> cfg.autoClicker;
            case "dupe" -> cfg.dupe;
            case "badpackets" -> cfg.badPackets;
            case "scaffold" -> cfg.scaffold;
            case "fastbreak" -> cfg.fastBreak;
            case "fastplace" -> cfg.fastPlace;
            case "nuker" -> cfg.nuker;
            case "attackcooldown" -> cfg.attackCooldown;
            case "jesus" -> cfg.jesus;
            case "pingspoof" -> cfg.pingSpoof;
            case "elytra" -> cfg.elytra;
            case "vehicle" -> cfg.vehicle;
            case "autoblock" -> cfg.autoBlock;
            case "hitbox" -> cfg.hitBox;
            case "container" -> cfg.container;
            case "creativematch" -> cfg.creativeMatch;
            case "packetorder" -> cfg.packetOrder;
            case "payloadrate" -> cfg.payloadRate;
            default -> null;
        };
    }

    public int checkCount() {
        return checks.size();
    }

    /**
     * This is the live list, not a copy, so changes made through it affect what runAll runs.
     */
    public List<Check> getChecks() {
        return checks;
    }

    /**
     * Stops at the first active check that held a pending cancel. Later checks keep their flags
     * until runAll drops them for the next packet.
     */
    public <T extends Check> boolean consumeCancel(Class<T> type) {
        // Each consumeCancel call clears the flag it reads, so a second call for the same packet
        // returns false.
        for (Check c : checks) {
            if (type.isInstance(c) && c.isActive() && c.consumeCancel()) return true;
        }
        return false;
    }
}
