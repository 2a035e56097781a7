/*
 * Builds a read-once snapshot of the mod's settings from a TOML file through a Forge config spec.
 * load() first declares every key with its default and its allowed range or value set, then builds
 * the spec. It then writes a default file if none exists, loads the file and attaches it to the
 * spec; if any of that throws, it attaches an in-memory config filled with defaults instead. Only
 * after a config is attached does it read each value and copy it into the nested holder classes,
 * which one SelmeZoConfig instance groups together. Each call to load() builds a new spec and
 * returns a new instance, so later file edits do not reach one already returned.
 */
package selmezo.config;

import selmezo.SelmeZo;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Instances come only from load(), because the constructor is private; each public field holds one
 * section of the file.
 */
public class SelmeZoConfig {

    // ---- Config holders (simple immutable data classes) ----

    public static final class CheckEntry {
        /**
         * Read from the "<check>.enabled" key, which defaults to true for every one of the 25
         * checks.
         */
        public final boolean enabled;
        /**
         * The constructor accepts any int, but when it is built by load() the value has passed the
         * spec's 1 to 1000 range.
         */
        public final int maxVl;
        /**
         * The constructor does not check this string; load() passes only values the spec's
         * predicate accepts, which are "kick", "ban" or "alert".
         */
        public final String punishment;
        public CheckEntry(boolean enabled, int maxVl, String punishment) {
            this.enabled = enabled; this.maxVl = maxVl; this.punishment = punishment;
        }
    }

    /**
     * Each of these six fields holds one TOML table of the same name, built in load() and passed
     * to the private constructor in this order.
     */
    public final ChecksConfig checks;
    public final AntiXrayConfig antixray;
    public final LatencyConfig latency;
    public final SandboxConfig sandbox;
    public final WebhookConfig webhook;
    public final WebServerConfig webserver;

    public static final class ChecksConfig {
        /**
         * Fields are named in camelCase, while their keys are lowercase with no separator (noFall
         * reads "nofall.*", attackCooldown reads "attackcooldown.*"), so renaming a field does not
         * rename its key.
         */
        public final CheckEntry speed, flight, phase, noFall, timer, velocity, reach,
                autoClicker, dupe, badPackets, scaffold, fastBreak, fastPlace, nuker,
                attackCooldown, jesus, pingSpoof, elytra, vehicle, autoBlock, hitBox, container,
                creativeMatch, packetOrder, payloadRate;
        /**
         * The 25 parameters share the type CheckEntry and are bound by position only, so two
         * swapped arguments at the call in load() still compile but store one check's settings
         * under another check's name.
         */
        public ChecksConfig(CheckEntry speed, CheckEntry flight, CheckEntry phase, CheckEntry noFall,
                           CheckEntry timer, CheckEntry velocity, CheckEntry reach, CheckEntry autoClicker,
                           CheckEntry dupe, CheckEntry badPackets, CheckEntry scaffold,
                           CheckEntry fastBreak, CheckEntry fastPlace, CheckEntry nuker,
                           CheckEntry attackCooldown, CheckEntry jesus, CheckEntry pingSpoof,
                           CheckEntry elytra, CheckEntry vehicle, CheckEntry autoBlock,
                           CheckEntry hitBox, CheckEntry container, CheckEntry creativeMatch,
                           CheckEntry packetOrder, CheckEntry payloadRate) {
            this.speed = speed; this.flight = flight; this.phase = phase;
            this.noFall = noFall; this.timer = timer; this.velocity = velocity;
            this.reach = reach; this.autoClicker = autoClicker; this.dupe = dupe;
            this.badPackets = badPackets; this.scaffold = scaffold;
            this.fastBreak = fastBreak; this.fastPlace = fastPlace;
            this.nuker = nuker; this.attackCooldown = attackCooldown;
            this.jesus = jesus; this.pingSpoof = pingSpoof; this.elytra = elytra;
            this.vehicle = vehicle; this.autoBlock = autoBlock; this.hitBox = hitBox;
            this.container = container; this.creativeMatch = creativeMatch;
            this.packetOrder = packetOrder; this.payloadRate = payloadRate;
        }
    }

    /**
     * Holds the "antixray" table; its int parameters are also positional, and swapping any two
     * still compiles.
     */
    public static final class AntiXrayConfig {
        public final boolean enabled;
        /**
         * Spec ranges are engineMode 1 to 3, maxBlockHeight 0 to 320 and updateRadius 0 to 10.
         */
        public final int engineMode, maxBlockHeight, updateRadius;
        public final boolean lavaObscures;
        /**
         * load() passes these through List.copyOf, so they arrive unmodifiable and typed
         * List<String> rather than the spec's List<? extends String>.
         */
        public final List<String> hiddenBlocks, replacementBlocks;
        public final boolean rayTrace;
        /**
         * Spec ranges are 1 to 20 for the tps threshold and 50 to 5000 for the cache ttl in
         * milliseconds.
         */
        public final int rayTraceTpsThreshold, rayTraceCacheTtlMs;
        public AntiXrayConfig(boolean enabled, int engineMode, int maxBlockHeight,
                              int updateRadius, boolean lavaObscures,
                              List<String> hiddenBlocks, List<String> replacementBlocks,
                              boolean rayTrace, int rayTraceTpsThreshold, int rayTraceCacheTtlMs) {
            this.enabled = enabled; this.engineMode = engineMode;
            this.maxBlockHeight = maxBlockHeight; this.updateRadius = updateRadius;
            this.lavaObscures = lavaObscures; this.hiddenBlocks = hiddenBlocks;
            this.replacementBlocks = replacementBlocks;
            this.rayTrace = rayTrace;
            this.rayTraceTpsThreshold = rayTraceTpsThreshold;
            this.rayTraceCacheTtlMs = rayTraceCacheTtlMs;
        }
    }

    /**
     * Holds the "latency" table, with transactionIntervalMs ranged 10 to 500 and
     * maxUncertaintyTicks ranged 0 to 10 by the spec.
     */
    public static final class LatencyConfig {
        public final int transactionIntervalMs, maxUncertaintyTicks;
        /**
         * The parameters follow the field order: the interval, then the uncertainty ticks.
         */
        public LatencyConfig(int transactionIntervalMs, int maxUncertaintyTicks) {
            this.transactionIntervalMs = transactionIntervalMs; this.maxUncertaintyTicks = maxUncertaintyTicks;
        }
    }

    public static final class SandboxConfig {
        public final boolean enabled;
        /**
         * Spec ranges are maxConcurrent 1 to 4, cacheSize 100 to 100000 and aggressiveBelowTps 5
         * to 20.
         */
        public final int maxConcurrent, cacheSize, aggressiveBelowTps;
        public SandboxConfig(boolean enabled, int maxConcurrent, int cacheSize, int aggressiveBelowTps) {
            this.enabled = enabled; this.maxConcurrent = maxConcurrent; this.cacheSize = cacheSize;
            this.aggressiveBelowTps = aggressiveBelowTps;
        }
    }

    public static final class WebhookConfig {
        /**
         * The url key has no validator in the spec, so any string is accepted unchanged.
         */
        public final boolean enabled; public final String url;
        public WebhookConfig(boolean enabled, String url) { this.enabled = enabled; this.url = url; }
    }

    public static final class WebServerConfig {
        /**
         * Fields are declared as bindAddress, authToken, port, but the constructor takes
         * bindAddress, port, authToken, so callers must follow the parameter order and not this
         * line.
         */
        public final boolean enabled; public final String bindAddress, authToken; public final int port;
        /**
         * Neither string is checked by the spec; port is limited to 1024 to 65535.
         */
        public WebServerConfig(boolean enabled, String bindAddress, int port, String authToken) {
            this.enabled = enabled; this.bindAddress = bindAddress; this.port = port; this.authToken = authToken;
        }
    }

    private SelmeZoConfig(ChecksConfig checks, AntiXrayConfig antixray, LatencyConfig latency,
                           SandboxConfig sandbox, WebhookConfig webhook, WebServerConfig webserver) {
        this.checks = checks; this.antixray = antixray; this.latency = latency;
        this.sandbox = sandbox; this.webhook = webhook; this.webserver = webserver;
    }

    /**
     * The order inside is required: every define call must happen before b.build(), and every
     * get() must happen after spec.setConfig(), which both the try and the catch branch perform.
     */
    public static SelmeZoConfig load() {
        // The builder records each key together with its default, range and validator; the local
        // handles it returns are what the reads at the end of this method use.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // A builder comment attaches to the next entry defined, which here is the "checks" table
        // opened just below.
        b.comment("SelmeZo Configuration");

        // push opens the "checks" table until the matching pop; a dotted key such as
        // "speed.enabled" is split on the dots, so it becomes checks.speed.enabled, a nested table
        // per check.
        b.push("checks");
        ForgeConfigSpec.BooleanValue chkSpeedEnabled = b.define("speed.enabled", true);
        // defineInRange stores the default together with the bounds; 50 lies within 1 to 1000, so
        // the defaults file writes speed.max-vl = 50.
        ForgeConfigSpec.IntValue chkSpeedMaxVl = b.defineInRange("speed.max-vl", 50, 1, 1000);
        // List.contains compares with equals, so the check is case-sensitive: "ban" passes, while
        // "Ban" or "warn" are rejected by the spec.
        ForgeConfigSpec.ConfigValue<String> chkSpeedPunish = b.define("speed.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkFlightEnabled = b.define("flight.enabled", true);
        ForgeConfigSpec.IntValue chkFlightMaxVl = b.defineInRange("flight.max-vl", 30, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkFlightPunish = b.define("flight.punishment", "ban", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkPhaseEnabled = b.define("phase.enabled", true);
        ForgeConfigSpec.IntValue chkPhaseMaxVl = b.defineInRange("phase.max-vl", 5, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkPhasePunish = b.define("phase.punishment", "ban", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkNoFallEnabled = b.define("nofall.enabled", true);
        ForgeConfigSpec.IntValue chkNoFallMaxVl = b.defineInRange("nofall.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkNoFallPunish = b.define("nofall.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkTimerEnabled = b.define("timer.enabled", true);
        ForgeConfigSpec.IntValue chkTimerMaxVl = b.defineInRange("timer.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkTimerPunish = b.define("timer.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkVelocityEnabled = b.define("velocity.enabled", true);
        ForgeConfigSpec.IntValue chkVelocityMaxVl = b.defineInRange("velocity.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkVelocityPunish = b.define("velocity.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkReachEnabled = b.define("reach.enabled", true);
        ForgeConfigSpec.IntValue chkReachMaxVl = b.defineInRange("reach.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkReachPunish = b.define("reach.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkAutoClickerEnabled = b.define("autoclicker.enabled", true);
        ForgeConfigSpec.IntValue chkAutoClickerMaxVl = b.defineInRange("autoclicker.max-vl", 20, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkAutoClickerPunish = b.define("autoclicker.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkDupeEnabled = b.define("dupe.enabled", true);
        // The default of 1 is the lowest value the range allows.
        ForgeConfigSpec.IntValue chkDupeMaxVl = b.defineInRange("dupe.max-vl", 1, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkDupePunish = b.define("dupe.punishment", "ban", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkBadPacketsEnabled = b.define("badpackets.enabled", true);
        ForgeConfigSpec.IntValue chkBadPacketsMaxVl = b.defineInRange("badpackets.max-vl", 50, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkBadPacketsPunish = b.define("badpackets.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkScaffoldEnabled = b.define("scaffold.enabled", true);
        ForgeConfigSpec.IntValue chkScaffoldMaxVl = b.defineInRange("scaffold.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkScaffoldPunish = b.define("scaffold.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkFastBreakEnabled = b.define("fastbreak.enabled", true);
        ForgeConfigSpec.IntValue chkFastBreakMaxVl = b.defineInRange("fastbreak.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkFastBreakPunish = b.define("fastbreak.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkFastPlaceEnabled = b.define("fastplace.enabled", true);
        ForgeConfigSpec.IntValue chkFastPlaceMaxVl = b.defineInRange("fastplace.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkFastPlacePunish = b.define("fastplace.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkNukerEnabled = b.define("nuker.enabled", true);
        ForgeConfigSpec.IntValue chkNukerMaxVl = b.defineInRange("nuker.max-vl", 20, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkNukerPunish = b.define("nuker.punishment", "ban", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkAttackCooldownEnabled = b.define("attackcooldown.enabled", true);
        ForgeConfigSpec.IntValue chkAttackCooldownMaxVl = b.defineInRange("attackcooldown.max-vl", 20, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkAttackCooldownPunish = b.define("attackcooldown.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkJesusEnabled = b.define("jesus.enabled", true);
        ForgeConfigSpec.IntValue chkJesusMaxVl = b.defineInRange("jesus.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkJesusPunish = b.define("jesus.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkPingSpoofEnabled = b.define("pingspoof.enabled", true);
        ForgeConfigSpec.IntValue chkPingSpoofMaxVl = b.defineInRange("pingspoof.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkPingSpoofPunish = b.define("pingspoof.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkElytraEnabled = b.define("elytra.enabled", true);
        ForgeConfigSpec.IntValue chkElytraMaxVl = b.defineInRange("elytra.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkElytraPunish = b.define("elytra.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkVehicleEnabled = b.define("vehicle.enabled", true);
        ForgeConfigSpec.IntValue chkVehicleMaxVl = b.defineInRange("vehicle.max-vl", 10, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkVehiclePunish = b.define("vehicle.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkAutoBlockEnabled = b.define("autoblock.enabled", true);
        ForgeConfigSpec.IntValue chkAutoBlockMaxVl = b.defineInRange("autoblock.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkAutoBlockPunish = b.define("autoblock.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkHitBoxEnabled = b.define("hitbox.enabled", true);
        ForgeConfigSpec.IntValue chkHitBoxMaxVl = b.defineInRange("hitbox.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkHitBoxPunish = b.define("hitbox.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkContainerEnabled = b.define("container.enabled", true);
        ForgeConfigSpec.IntValue chkContainerMaxVl = b.defineInRange("container.max-vl", 5, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkContainerPunish = b.define("container.punishment", "ban", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkCreativeMatchEnabled = b.define("creativematch.enabled", true);
        ForgeConfigSpec.IntValue chkCreativeMatchMaxVl = b.defineInRange("creativematch.max-vl", 3, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkCreativeMatchPunish = b.define("creativematch.punishment", "ban", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkPacketOrderEnabled = b.define("packetorder.enabled", true);
        ForgeConfigSpec.IntValue chkPacketOrderMaxVl = b.defineInRange("packetorder.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkPacketOrderPunish = b.define("packetorder.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        ForgeConfigSpec.BooleanValue chkPayloadRateEnabled = b.define("payloadrate.enabled", true);
        ForgeConfigSpec.IntValue chkPayloadRateMaxVl = b.defineInRange("payloadrate.max-vl", 15, 1, 1000);
        ForgeConfigSpec.ConfigValue<String> chkPayloadRatePunish = b.define("payloadrate.punishment", "kick", v -> List.of("kick", "ban", "alert").contains(v));
        // Closes "checks"; each push needs a pop before the next table is opened, or later keys
        // would nest inside the previous table.
        b.pop();

        // Anti-Xray
        b.push("antixray");
        ForgeConfigSpec.BooleanValue axEnabled = b.define("enabled", true);
        // The default of 3 is the top of the 1 to 3 range.
        ForgeConfigSpec.IntValue axEngineMode = b.defineInRange("engine-mode", 3, 1, 3);
        // Default 256, with bounds from 0 to 320.
        ForgeConfigSpec.IntValue axMaxBlockHeight = b.defineInRange("max-block-height", 256, 0, 320);
        ForgeConfigSpec.IntValue axUpdateRadius = b.defineInRange("update-radius", 2, 0, 10);
        ForgeConfigSpec.BooleanValue axLavaObscures = b.define("lava-obscures", false);
        // The predicate tests each list element, so a number or table inside the TOML array fails
        // validation while any string entry passes.
        ForgeConfigSpec.ConfigValue<List<? extends String>> axHiddenBlocks = b.defineList("hidden-blocks", List.of(
                "#c:ores", "raw_copper_block", "raw_iron_block", "raw_gold_block"), s -> s instanceof String);
        ForgeConfigSpec.ConfigValue<List<? extends String>> axReplacementBlocks = b.defineList("replacement-blocks", List.of(
                "stone", "deepslate", "andesite", "dirt", "gravel", "tuff", "granite"), s -> s instanceof String);
        ForgeConfigSpec.BooleanValue axRayTrace = b.define("ray-trace", true);
        // The default of 18 lies inside the 1 to 20 bounds.
        ForgeConfigSpec.IntValue axRayTraceTpsThreshold = b.defineInRange("ray-trace-tps-threshold", 18, 1, 20);
        // Default 500 ms, allowed from 50 ms to 5000 ms.
        ForgeConfigSpec.IntValue axRayTraceCacheTtlMs = b.defineInRange("ray-trace-cache-ttl-ms", 500, 50, 5000);
        b.pop();

        // Latency
        b.push("latency");
        // Default 50 ms, allowed from 10 ms to 500 ms.
        ForgeConfigSpec.IntValue latencyTransactionIntervalMs = b.defineInRange("transaction-interval-ms", 50, 10, 500);
        // Zero is allowed here, unlike most ranges in this method.
        ForgeConfigSpec.IntValue latencyMaxUncertaintyTicks = b.defineInRange("max-uncertainty-ticks", 3, 0, 10);
        b.pop();

        // Sandbox
        b.push("sandbox");
        ForgeConfigSpec.BooleanValue sandboxEnabled = b.define("enabled", true);
        // The default of 1 is the lowest value the range allows, and the ceiling is 4.
        ForgeConfigSpec.IntValue sandboxMaxConcurrent = b.defineInRange("max-concurrent", 1, 1, 4);
        // Default 10000, allowed from 100 to 100000.
        ForgeConfigSpec.IntValue sandboxCacheSize = b.defineInRange("cache-size", 10000, 100, 100000);
        // The default of 19 lies inside the 5 to 20 bounds.
        ForgeConfigSpec.IntValue sandboxAggressiveBelowTps = b.defineInRange("aggressive-below-tps", 19, 5, 20);
        b.pop();

        // Webhook
        b.push("webhook");
        // The webhook is the one section whose enabled key defaults to false.
        ForgeConfigSpec.BooleanValue webhookEnabled = b.define("enabled", false);
        ForgeConfigSpec.ConfigValue<String> webhookUrl = b.define("url", "");
        b.pop();
        // Web Server
        b.push("webserver");
        ForgeConfigSpec.BooleanValue webServerEnabled = b.define("enabled", true);
        // The default bind string is the IPv4 loopback address, and no validator restricts what
        // the file may put here.
        ForgeConfigSpec.ConfigValue<String> webServerBind = b.define("bind", "127.0.0.1");
        // The default 49773 sits inside the 1024 to 65535 bounds.
        ForgeConfigSpec.IntValue webServerPort = b.defineInRange("port", 49773, 1024, 65535);
        ForgeConfigSpec.ConfigValue<String> webServerAuthToken = b.define("auth-token", "");
        b.pop();
        // After build, the spec fixes the full key set; every handle above reads through this spec
        // once a config is attached.
        ForgeConfigSpec spec = b.build();

        // The file is always named selmezo.toml inside the loader's config directory. Every value
        // read below comes from this one file, after the spec has been attached to it.
        Path path = FMLPaths.CONFIGDIR.get().resolve("selmezo.toml");
        // Everything from here to the catch can throw: directory creation, file writing, and
        // parsing a malformed TOML file in load().
        try {
            // Only a missing file triggers this; an existing file, even one missing keys, is not
            // rewritten by this branch.
            if (!Files.exists(path)) {
                // createDirectories does nothing when the config directory already exists.
                Files.createDirectories(path.getParent());
                // Write default spec values to file
                CommentedFileConfig defaults = CommentedFileConfig.builder(path).preserveInsertionOrder().build();
                // Correcting an empty config inserts every defined key with its default and
                // comment, and preserveInsertionOrder keeps them in definition order in the saved
                // file.
                spec.correct(defaults);
                // The defaults object is saved and closed, and the same path is then reopened
                // below, so a new file and an existing one go through the same load.
                defaults.save(); defaults.close();
                SelmeZo.LOGGER.info("Created default config at {}", path);
            }
            // The file is read from disk before it is attached; until load() runs, the object
            // holds no values.
            CommentedFileConfig configData = CommentedFileConfig.of(path);
            configData.load();
            // Attaching the file makes every handle's get() read from it; the get() calls at the
            // end of this method depend on this step or on the catch branch.
            spec.setConfig(configData);
        } catch (Exception e) {
            // Any failure while creating, loading or attaching the file is logged as a warning with
            // its stack trace and not rethrown; the spec is attached to its defaults instead.
            SelmeZo.LOGGER.warn("Config error, using defaults", e);
            // The in-memory config starts empty, and correction fills it with each default, so
            // every get() below returns the value given at its define call.
            CommentedConfig defaults = CommentedConfig.inMemory();
            spec.correct(defaults);
            // Attaching it here keeps the reads below valid even when the file could not be
            // created or parsed.
            spec.setConfig(defaults);
        }
        // Each CheckEntry reads three handles of one check, and the 25 entries must follow the
        // ChecksConfig parameter order, starting with speed and ending with payloadRate.
        ChecksConfig checks = new ChecksConfig(
                new CheckEntry(chkSpeedEnabled.get(), chkSpeedMaxVl.get(), chkSpeedPunish.get()),
                new CheckEntry(chkFlightEnabled.get(), chkFlightMaxVl.get(), chkFlightPunish.get()),
                new CheckEntry(chkPhaseEnabled.get(), chkPhaseMaxVl.get(), chkPhasePunish.get()),
                new CheckEntry(chkNoFallEnabled.get(), chkNoFallMaxVl.get(), chkNoFallPunish.get()),
                new CheckEntry(chkTimerEnabled.get(), chkTimerMaxVl.get(), chkTimerPunish.get()),
                new CheckEntry(chkVelocityEnabled.get(), chkVelocityMaxVl.get(), chkVelocityPunish.get()),
                new CheckEntry(chkReachEnabled.get(), chkReachMaxVl.get(), chkReachPunish.get()),
                new CheckEntry(chkAutoClickerEnabled.get(), chkAutoClickerMaxVl.get(), chkAutoClickerPunish.get()),
                new CheckEntry(chkDupeEnabled.get(), chkDupeMaxVl.get(), chkDupePunish.get()),
                new CheckEntry(chkBadPacketsEnabled.get(), chkBadPacketsMaxVl.get(), chkBadPacketsPunish.get()),
                new CheckEntry(chkScaffoldEnabled.get(), chkScaffoldMaxVl.get(), chkScaffoldPunish.get()),
                new CheckEntry(chkFastBreakEnabled.get(), chkFastBreakMaxVl.get(), chkFastBreakPunish.get()),
                new CheckEntry(chkFastPlaceEnabled.get(), chkFastPlaceMaxVl.get(), chkFastPlacePunish.get()),
                new CheckEntry(chkNukerEnabled.get(), chkNukerMaxVl.get(), chkNukerPunish.get()),
                new CheckEntry(chkAttackCooldownEnabled.get(), chkAttackCooldownMaxVl.get(), chkAttackCooldownPunish.get()),
                new CheckEntry(chkJesusEnabled.get(), chkJesusMaxVl.get(), chkJesusPunish.get()),
                new CheckEntry(chkPingSpoofEnabled.get(), chkPingSpoofMaxVl.get(), chkPingSpoofPunish.get()),
                new CheckEntry(chkElytraEnabled.get(), chkElytraMaxVl.get(), chkElytraPunish.get()),
                new CheckEntry(chkVehicleEnabled.get(), chkVehicleMaxVl.get(), chkVehiclePunish.get()),
                new CheckEntry(chkAutoBlockEnabled.get(), chkAutoBlockMaxVl.get(), chkAutoBlockPunish.get()),
                new CheckEntry(chkHitBoxEnabled.get(), chkHitBoxMaxVl.get(), chkHitBoxPunish.get()),
                new CheckEntry(chkContainerEnabled.get(), chkContainerMaxVl.get(), chkContainerPunish.get()),
                new CheckEntry(chkCreativeMatchEnabled.get(), chkCreativeMatchMaxVl.get(), chkCreativeMatchPunish.get()),
                new CheckEntry(chkPacketOrderEnabled.get(), chkPacketOrderMaxVl.get(), chkPacketOrderPunish.get()),
                new CheckEntry(chkPayloadRateEnabled.get(), chkPayloadRateMaxVl.get(), chkPayloadRatePunish.get()));

        // The ten arguments follow the AntiXrayConfig parameter order, and the two lists are
        // copied so the holder's lists are unmodifiable and typed List<String>.
        AntiXrayConfig ax = new AntiXrayConfig(
                axEnabled.get(), axEngineMode.get(), axMaxBlockHeight.get(),
                axUpdateRadius.get(), axLavaObscures.get(),
                List.copyOf(axHiddenBlocks.get()),
                List.copyOf(axReplacementBlocks.get()),
                axRayTrace.get(), axRayTraceTpsThreshold.get(), axRayTraceCacheTtlMs.get());

        // Reads each value exactly once; the returned holder does not follow the spec if the file
        // changes later.
        LatencyConfig lat = new LatencyConfig(latencyTransactionIntervalMs.get(), latencyMaxUncertaintyTicks.get());
        // Argument order must match maxConcurrent, cacheSize, aggressiveBelowTps, since all three
        // are ints and a swap still compiles.
        SandboxConfig sand = new SandboxConfig(sandboxEnabled.get(), sandboxMaxConcurrent.get(), sandboxCacheSize.get(), sandboxAggressiveBelowTps.get());

        // The url is passed through unchanged, with no validation.
        WebhookConfig wh = new WebhookConfig(webhookEnabled.get(), webhookUrl.get());
        // Port is passed third and the auth token fourth, matching the constructor and not the
        // field declaration order.
        WebServerConfig ws = new WebServerConfig(webServerEnabled.get(), webServerBind.get(), webServerPort.get(), webServerAuthToken.get());

        // This line is logged on both paths, including after the fallback, so it shows which path
        // was targeted and not whether the file was actually read.
        SelmeZo.LOGGER.info("Config loaded from {}", path);
        // The six holders are passed in the constructor's order: checks, anti-xray, latency,
        // sandbox, webhook, web server.
        return new SelmeZoConfig(checks, ax, lat, sand, wh, ws);
    }
}
