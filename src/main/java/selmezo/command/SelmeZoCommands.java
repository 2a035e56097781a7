/*
 * Registers the /selmezo command tree when RegisterCommandsEvent fires and sends each subcommand
 * to a static helper that reads the SelmeZo singleton (check manager, punishment manager, config,
 * web server, packet interceptor) and prints chat lines back to the command source. The only state
 * the class owns is alertToggles, a per-player alert flag that toggleAlerts writes and hasAlerts
 * reads, where a missing entry counts as on. Most handlers return 1 on success and 0 when a
 * player, check, player record or web server cannot be found. toggleAlerts is an exception and
 * returns 1 even when the sender is not a player. onRegisterCommands is an instance method, so an
 * instance of this class has to be registered on the event bus for the tree to exist.
 */
package selmezo.command;

import selmezo.SelmeZo;
import selmezo.checks.Check;
import selmezo.checks.CheckManager;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.network.PacketInterceptor;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SelmeZoCommands {

    /**
     * Static per-player alert preference keyed by UUID; an absent key means alerts are on, both in
     * toggleAlerts and in hasAlerts. Being a ConcurrentHashMap, readers through hasAlerts and
     * writers from commands need no extra locking, and nothing in this class ever removes an
     * entry.
     */
    private static final Map<UUID, Boolean> alertToggles = new ConcurrentHashMap<>();

    /**
     * Builds the whole tree in one register call, so the permission requirement on the root guards
     * every child, since Brigadier does not descend into a node whose requirement fails. The
     * root's own executes prints the help text when no subcommand is given.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Only operators (permission level 2) and the console may run /selmezo and its subcommands.
        dispatcher.register(Commands.m_82127_("selmezo")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("alerts")
                .executes(ctx -> toggleAlerts(ctx, null))
                .then(Commands.m_82129_("state", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(new String[]{"on", "off"}, builder))
                    .executes(ctx -> toggleAlerts(ctx, StringArgumentType.getString(ctx, "state")))))
            .then(Commands.m_82127_("vl")
                .executes(ctx -> {
                    // A bare "vl" shows the sender's own violations; when the source is not a
                    // player, getting the sender throws CommandSyntaxException, which becomes
                    // "Players only" with a result of 0.
                    try {
                        return showVl(ctx, ctx.getSource().m_81375_());
                    } catch (CommandSyntaxException e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Players only"));
                        return 0;
                    }
                })
                .then(Commands.m_82129_("player", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                        ctx.getSource().m_81377_().m_6846_().m_11314_().stream()
                            .map(p -> p.m_6302_()), builder))
                    .executes(ctx -> {
                        // word() rejects names containing spaces, and suggestions are only hints,
                        // so the typed name is looked up again here rather than trusted.
                        String name = StringArgumentType.getString(ctx, "player");
                        ServerPlayer target = ctx.getSource().m_81377_()
                            .m_6846_().m_11255_(name);
                        // A null lookup result means no match; returning 0 tells Brigadier the
                        // command did nothing.
                        if (target == null) {
                            ctx.getSource().m_81352_(Component.m_237113_("Player not found: " + name));
                            return 0;
                        }
                        return showVl(ctx, target);
                    })))
            .then(Commands.m_82127_("checks")
                .then(Commands.m_82127_("list")
                    .executes(SelmeZoCommands::listChecks))
                .then(Commands.m_82127_("enable")
                    .then(Commands.m_82129_("check", StringArgumentType.word())
                        .executes(ctx -> setCheck(ctx, StringArgumentType.getString(ctx, "check"), true))))
                .then(Commands.m_82127_("disable")
                    .then(Commands.m_82129_("check", StringArgumentType.word())
                        .executes(ctx -> setCheck(ctx, StringArgumentType.getString(ctx, "check"), false)))))
            .then(Commands.m_82127_("webserver")
                .then(Commands.m_82127_("on").executes(ctx -> {
                    // Each webserver branch fetches the server afresh and null-checks it, because
                    // the getter can return null and calling setEnabled on it would throw.
                    var ws = SelmeZo.getInstance().getWebServer();
                    if (ws == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("Web server not initialized"));
                        return 0;
                    }
                    ws.setEnabled(true);
                    ctx.getSource().m_81354_(Component.m_237113_("§aWeb server enabled"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("off").executes(ctx -> {
                    var ws = SelmeZo.getInstance().getWebServer();
                    if (ws == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("Web server not initialized"));
                        return 0;
                    }
                    ws.setEnabled(false);
                    ctx.getSource().m_81354_(Component.m_237113_("§cWeb server disabled"), false);
                    return 1;
                }))
                .executes(ctx -> {
                    // The bare "webserver" form reports isRunning rather than echoing the flag
                    // that on/off last set.
                    var ws = SelmeZo.getInstance().getWebServer();
                    if (ws == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("Web server not initialized"));
                        return 0;
                    }
                    String status = ws.isRunning() ? "§arunning" : "§cstopped";
                    ctx.getSource().m_81354_(Component.m_237113_("§6Web server §7" + status), false);
                    return 1;
                }))
            .then(Commands.m_82127_("crashguard")
                .then(Commands.m_82127_("status")
                    .executes(SelmeZoCommands::crashguardStatus))
                .then(Commands.m_82127_("revive")
                    .then(Commands.m_82129_("check", StringArgumentType.word())
                        .executes(ctx -> {
                            // Matches the typed name case-insensitively against each check's
                            // getName and revives only the first match; the reply echoes the name
                            // as typed, not the check's own spelling.
                            String name = StringArgumentType.getString(ctx, "check");
                            CheckManager cm = SelmeZo.getInstance().getCheckManager();
                            for (Check c : cm.getChecks()) {
                                if (c.getName().equalsIgnoreCase(name)) {
                                    c.revive();
                                    ctx.getSource().m_81354_(Component.m_237113_("§aRevived check: §f" + name), false);
                                    return 1;
                                }
                            }
                            ctx.getSource().m_81352_(Component.m_237113_("Check not found: " + name));
                            return 0;
                        })))
                .then(Commands.m_82127_("list")
                    .executes(SelmeZoCommands::crashguardList)))
            .then(Commands.m_82127_("debug")
                .executes(SelmeZoCommands::showAllDetections)
                .then(Commands.m_82129_("player", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                        ctx.getSource().m_81377_().m_6846_().m_11314_().stream()
                            .map(p -> p.m_6302_()), builder))
                .executes(ctx -> {
                        // Same lookup-and-null-check path as "vl <player>", but the found player
                        // goes to debug instead of showVl.
                        String name = StringArgumentType.getString(ctx, "player");
                        ServerPlayer target = ctx.getSource().m_81377_()
                            .m_6846_().m_11255_(name);
                        if (target == null) {
                            ctx.getSource().m_81352_(Component.m_237113_("Player not found: " + name));
                            return 0;
                        }
                        return debug(ctx, target);
                    })))
            .executes(ctx -> {
                // The headline count comes from checkCount, the same total that crashguard status
                // shows on the right of active/total.
                ctx.getSource().m_81354_(Component.m_237113_("§7§m─§r §6SelmeZo §e" + SelmeZo.getInstance().getCheckManager().checkCount() + " checks active§7§m─").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo alerts [on|off] §7— toggle flag notifications").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo vl [player] §7— show violation levels").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo checks list §7— list all checks").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo checks enable|disable <check> §7— toggle a check").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo debug [player] §7— show detections / debug player state").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo crashguard status §7— check health summary").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo crashguard list §7— detailed check health").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo crashguard revive <check> §7— revive a dead check").m_130940_(ChatFormatting.GRAY), false);
                ctx.getSource().m_81354_(Component.m_237113_("§6/selmezo webserver [on|off] §7— toggle dashboard").m_130940_(ChatFormatting.GRAY), false);
                return 1;
            }));
    }

    /**
     * With no argument the flag flips, starting from true when absent, so a player's first bare
     * "/selmezo alerts" turns alerts off: getOrDefault gives true and false is stored. With an
     * argument, only "on" in any letter case enables; "off" and any other word, such as a typo,
     * disable. It returns 1 even when the sender is not a player.
     */
    private static int toggleAlerts(CommandContext<CommandSourceStack> ctx, String state) {
        try {
            ServerPlayer sender = ctx.getSource().m_81375_();
            boolean on;
            if (state == null) {
                on = !alertToggles.getOrDefault(sender.m_20148_(), true);
            } else {
                on = state.equalsIgnoreCase("on");
            }
            alertToggles.put(sender.m_20148_(), on);
            ctx.getSource().m_81354_(Component.m_237113_("§aAlerts " + (on ? "§2enabled" : "§cdisabled"))
                .m_130940_(ChatFormatting.GRAY), false);
        } catch (CommandSyntaxException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Players only"));
        }
        return 1;
    }

    /**
     * A null tracker and an empty violation map both produce the single "has no violations" line.
     * Otherwise one line is printed per map entry, in whatever order the map iterates.
     */
    private static int showVl(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        var tracker = SelmeZo.getInstance().getPunishmentManager().getTracker(target.m_20148_());
        if (tracker == null || tracker.getViolations().isEmpty()) {
            ctx.getSource().m_81354_(Component.m_237113_("§e" + target.m_6302_() + " §7has no violations").m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        ctx.getSource().m_81354_(Component.m_237113_("§6§m─§r §e" + target.m_6302_() + " §7VL§6§m─").m_130940_(ChatFormatting.GRAY), false);
        for (var entry : tracker.getViolations().entrySet()) {
            ctx.getSource().m_81354_(Component.m_237113_(" §7" + entry.getKey() + ": §c" + entry.getValue()).m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Reads enabled, maxVl and punishment from the config section for a fixed list of 25 names,
     * not from CheckManager. Map.ofEntries throws if a key repeats or a value is null, so a
     * missing config section fails the whole listing.
     */
    private static int listChecks(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_81354_(Component.m_237113_("§6§m─§r §eSelmeZo Checks§6§m─").m_130940_(ChatFormatting.GRAY), false);
        var cfg = SelmeZo.getInstance().getConfig().checks;
        var entries = Map.ofEntries(
            Map.entry("speed", cfg.speed),
            Map.entry("flight", cfg.flight),
            Map.entry("phase", cfg.phase),
            Map.entry("nofall", cfg.noFall),
            Map.entry("timer", cfg.timer),
            Map.entry("velocity", cfg.velocity),
            Map.entry("reach", cfg.reach),
            Map.entry("autoclicker", cfg.autoClicker),
            Map.entry("dupe", cfg.dupe),
            Map.entry("badpackets", cfg.badPackets),
            Map.entry("scaffold", cfg.scaffold),
            Map.entry("fastbreak", cfg.fastBreak),
            Map.entry("fastplace", cfg.fastPlace),
            Map.entry("nuker", cfg.nuker),
            Map.entry("attackcooldown", cfg.attackCooldown),
            Map.entry("jesus", cfg.jesus),
            Map.entry("pingspoof", cfg.pingSpoof),
            Map.entry("elytra", cfg.elytra),
            Map.entry("vehicle", cfg.vehicle),
            Map.entry("autoblock", cfg.autoBlock),
            Map.entry("hitbox", cfg.hitBox),
            Map.entry("container", cfg.container),
            Map.entry("creativematch", cfg.creativeMatch),
            Map.entry("packetorder", cfg.packetOrder),
            Map.entry("payloadrate", cfg.payloadRate)
        );
        // Map.ofEntries gives no iteration order, so entries are sorted by key to print
        // alphabetically, for example "attackcooldown" before "autoblock".
        for (var entry : entries.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            var ce = entry.getValue();
            String status = ce.enabled ? "§a✔" : "§c✘";
            // Each line shows a tick or cross for enabled, then the name, then "(vl:
            // maxVl/punishment)" taken straight from the config entry.
            ctx.getSource().m_81354_(Component.m_237113_(" " + status + " §7" + entry.getKey() + " §8(vl: " + ce.maxVl + "/" + ce.punishment + ")").m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Matching is left to CheckManager.setEnabled, whose boolean result decides between the
     * "Unknown check" failure (0) and the confirmation (1); the confirmation repeats the name as
     * typed.
     */
    private static int setCheck(CommandContext<CommandSourceStack> ctx, String check, boolean enable) {
        CheckManager cm = SelmeZo.getInstance().getCheckManager();
        boolean found = cm.setEnabled(check, enable);
        if (!found) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown check: " + check));
            return 0;
        }
        ctx.getSource().m_81354_(Component.m_237113_((enable ? "§aEnabled" : "§cDisabled") + " §7" + check).m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Needs the packet-level BeansPlayer record for the target; without one it fails with 0 before
     * reading any state.
     */
    private static int debug(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        BeansPlayer bp = PacketInterceptor.getBeansPlayer(target);
        if (bp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No BeansPlayer data for " + target.m_6302_()));
            return 0;
        }
        PlayerState state = bp.getState();
        double rtt = bp.getLatencyTracker().smoothedRttMs();
        Entity veh = target.m_20202_();
        ctx.getSource().m_81354_(Component.m_237113_("§6§m─§r §e" + target.m_6302_() + " §7Debug§6§m─").m_130940_(ChatFormatting.GRAY), false);
        // Position is printed to two decimals and velocity to four. For example, a y velocity of
        // -0.0784 prints as "-0.0784", while a position of 12.3456 prints as "12.35".
        ctx.getSource().m_81354_(Component.m_237113_(" §7Pos: §f" + String.format("%.2f %.2f %.2f", state.x, state.y, state.z)).m_130940_(ChatFormatting.GRAY), false);
        ctx.getSource().m_81354_(Component.m_237113_(" §7Vel: §f" + String.format("%.4f %.4f %.4f", state.dx, state.dy, state.dz)).m_130940_(ChatFormatting.GRAY), false);
        // The smoothed round-trip time is printed to one decimal, so 52.347 prints as "52.3ms".
        ctx.getSource().m_81354_(Component.m_237113_(" §7RTT: §f" + String.format("%.1fms", rtt)).m_130940_(ChatFormatting.GRAY), false);
        ctx.getSource().m_81354_(Component.m_237113_(" §7OnGround: §f" + state.onGround + " §7Gliding: §f" + state.isGliding + " §7Flying: §f" + state.isFlying).m_130940_(ChatFormatting.GRAY), false);
        // A null veh prints "none"; otherwise the chain of calls on its type gives the text shown.
        ctx.getSource().m_81354_(Component.m_237113_(" §7Vehicle: §f" + (veh != null ? veh.m_6095_().m_204041_().m_205785_().m_135782_() : "none")).m_130940_(ChatFormatting.GRAY), false);
        // Unlike vl, this prints one total from getTotalVl instead of the per-check map.
        ctx.getSource().m_81354_(Component.m_237113_(" §7VL: §f" + SelmeZo.getInstance().getPunishmentManager().getTotalVl(target.m_20148_())).m_130940_(ChatFormatting.GRAY), false);
        ctx.getSource().m_81354_(Component.m_237113_(" §7Chunks: §f" + bp.getCompensatedWorld().getLoadedChunkCount()).m_130940_(ChatFormatting.GRAY), false);
        BeansPlayer.ClientInfo ci = bp.getClientInfo();
        ctx.getSource().m_81354_(Component.m_237113_(" §7Client: §f" + ci.describe()).m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Walks the same player list that feeds name suggestions and skips anyone with a null or empty
     * tracker. The any flag records whether at least one block was printed, so "No active
     * violations" appears only when every player was skipped.
     */
    private static int showAllDetections(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        var pm = SelmeZo.getInstance().getPunishmentManager();
        boolean any = false;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            var tracker = pm.getTracker(p.m_20148_());
            if (tracker == null || tracker.getViolations().isEmpty()) continue;
            any = true;
            ctx.getSource().m_81354_(Component.m_237113_("§6§m─§r §e" + p.m_6302_() + " §7VL§6§m─").m_130940_(ChatFormatting.GRAY), false);
            for (var entry : tracker.getViolations().entrySet()) {
                ctx.getSource().m_81354_(Component.m_237113_(" §7" + entry.getKey() + ": §c" + entry.getValue()).m_130940_(ChatFormatting.GRAY), false);
            }
        }
        if (!any) {
            ctx.getSource().m_81354_(Component.m_237113_("§7No active violations").m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Classifies each check in one pass. An inactive check with at least MAX_CRASHES_BEFORE_KILL
     * crashes counts as dead, an inactive check below that counts as suspended, and an active
     * check counts as neither, whatever its crash count.
     */
    private static int crashguardStatus(CommandContext<CommandSourceStack> ctx) {
        CheckManager cm = SelmeZo.getInstance().getCheckManager();
        int total = cm.checkCount();
        int active = cm.activeCheckCount();
        int dead = 0; int suspended = 0; int totalCrashes = 0;
        // worstCrashes starts at 0 and only a strictly higher count replaces it, so a check with
        // zero crashes can never become worst, and on a tie the earlier check in iteration order
        // stays. For crash counts A=2, B=5, C=5, the worst is B with 5.
        String worst = ""; int worstCrashes = 0;
        for (Check c : cm.getChecks()) {
            int crashes = c.getCrashCount();
            totalCrashes += crashes;
            if (!c.isActive() && crashes >= CheckManager.MAX_CRASHES_BEFORE_KILL) dead++;
            else if (!c.isActive()) suspended++;
            if (crashes > worstCrashes) { worstCrashes = crashes; worst = c.getName(); }
        }
        // The active count is coloured §c if any check is dead, §e if some are only suspended, and
        // §a otherwise.
        String color = dead > 0 ? "§c" : (suspended > 0 ? "§e" : "§a");
        ctx.getSource().m_81354_(Component.m_237113_("§6§m─§r §eCrashGuard Status§6§m─").m_130940_(ChatFormatting.GRAY), false);
        ctx.getSource().m_81354_(Component.m_237113_(" " + color + active + "§7/§8" + total + " §7checks active").m_130940_(ChatFormatting.GRAY), false);
        ctx.getSource().m_81354_(Component.m_237113_(" §7Crashes: §c" + totalCrashes + " §8| Dead: §4" + dead + " §8| Suspended: §e" + suspended).m_130940_(ChatFormatting.GRAY), false);
        // An empty name means no check has crashed, so the Worst line is left out.
        if (!worst.isEmpty()) {
            ctx.getSource().m_81354_(Component.m_237113_(" §7Worst: §c" + worst + " §8(" + worstCrashes + " crashes)").m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Uses the same dead/suspended rule as crashguardStatus but prints one line per check, with
     * icons in place of counts.
     */
    private static int crashguardList(CommandContext<CommandSourceStack> ctx) {
        CheckManager cm = SelmeZo.getInstance().getCheckManager();
        ctx.getSource().m_81354_(Component.m_237113_("§6§m─§r §eCrashGuard Check List§6§m─").m_130940_(ChatFormatting.GRAY), false);
        // Comparator.comparing on getName uses natural String order, which is case-sensitive, so
        // uppercase names sort before lowercase ones.
        for (Check c : cm.getChecks().stream().sorted(Comparator.comparing(Check::getName)).toList()) {
            String icon;
            if (c.isActive()) icon = "§a✔";
            else if (c.getCrashCount() >= CheckManager.MAX_CRASHES_BEFORE_KILL) icon = "§4☠";
            else icon = "§e⏸";
            ctx.getSource().m_81354_(Component.m_237113_(" " + icon + " §7" + c.getName() + " §8(crashes: " + c.getCrashCount() + ")").m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Returns the stored preference, or true for a player who has never used the alerts
     * subcommand.
     */
    public static boolean hasAlerts(UUID uuid) {
        return alertToggles.getOrDefault(uuid, true);
    }
}
