/*
 * Wires up a Forge server mod. The constructor registers lifecycle, player and tick listeners on
 * the Forge event bus. When the server is about to start, it builds the subsystems in a fixed
 * order, and the optional ones are created only when config enables them. Ticks then drive the lag
 * monitor, score decay and check updates. Logout clears each per-player store, and stopping saves
 * the scanner cache and shuts down the optional services. Other code reaches these subsystems
 * through the static instance and its getters.
 */
package selmezo;

import selmezo.antixray.AntiXraySubscriber;
import selmezo.checks.CheckManager;
import selmezo.checks.protocol.PayloadRateCheck;
import selmezo.command.SelmeZoCommands;
import selmezo.config.SelmeZoConfig;
import selmezo.core.BeansPlayer;
import selmezo.discovery.RegistryScanner;
import selmezo.network.NettyInjector;
import selmezo.network.PacketInterceptor;
import selmezo.punishment.PunishmentManager;
import selmezo.sandbox.SandboxManager;
import selmezo.webserver.WebServer;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.topx.topeatlib.concurrent.LagMonitor;
import org.topx.topeatlib.math.FastMath;

/**
 * SelmeZo — Boring Exploit Analysis Notification System
 *
 * Entry point. Bootstraps all subsystems, registers event listeners,
 * loads config, scans registries, and injects into the server.
 */
@Mod("selmezo")
public class SelmeZo {

    public static final String MOD_ID = "selmezo";
    public static final Logger LOGGER = LoggerFactory.getLogger("SelmeZo");

    /**
     * Set in the constructor. AntiXraySubscriber and BlockIndex read config through this instance,
     * so it must be assigned before they are built.
     */
    private static SelmeZo instance;

    // Subsystems
    private SelmeZoConfig config;
    private RegistryScanner registryScanner;
    private NettyInjector nettyInjector;
    private PunishmentManager punishmentManager;
    private CheckManager checkManager;
    /**
     * antiXray, sandbox and webServer stay null when their config section is disabled, so callers
     * of their getters must null-check.
     */
    private AntiXraySubscriber antiXray;
    private SandboxManager sandbox;
    private LagMonitor lagMonitor;
    private WebServer webServer;
    /**
     * Wall-clock millis taken when the server is about to start, not when the mod is constructed.
     */
    private long startTime;
    private MinecraftServer server;

    public SelmeZo() {
        instance = this;
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;

        // Forge works out each listener's event type from the parameter type of the referenced
        // method.
        forgeBus.addListener(this::onServerAboutToStart);
        forgeBus.addListener(this::onServerStopping);
        forgeBus.addListener(this::onPlayerLogout);
        forgeBus.addListener(this::onPlayerClone);
        forgeBus.addListener(this::onServerTick);

        // Commands
        forgeBus.register(new SelmeZoCommands());

        // Enable FastMath
        FastMath.enable();

        LOGGER.info("SelmeZo loaded — Boring Exploit Analysis Notification System");
    }

    private void onServerAboutToStart(ServerAboutToStartEvent event) {
        // The order matters: config comes first because PunishmentManager, AntiXraySubscriber and
        // the enable checks below all read it.
        startTime = System.currentTimeMillis();
        server = event.getServer();

        // Load config first (sub-systems depend on it)
        config = SelmeZoConfig.load();

        // Start lag monitor
        lagMonitor = new LagMonitor();

        // Check pipeline & individual checks
        checkManager = new CheckManager();

        // Scan mod registries
        registryScanner = new RegistryScanner(event.getServer());
        // The scan must finish before the summary log below reads its mod, item and enchantment
        // counts.
        registryScanner.scan();

        // Inject Netty into network stack
        nettyInjector = new NettyInjector(event.getServer());
        nettyInjector.inject();

        // Punishment system
        punishmentManager = new PunishmentManager(config);

        // AntiXray
        if (config.antixray.enabled) {
            // Built only after config is assigned, because its constructor reads the antixray
            // section through getInstance().
            antiXray = new AntiXraySubscriber();
            MinecraftForge.EVENT_BUS.register(antiXray);
        }

        // Sandbox
        if (config.sandbox.enabled) {
            sandbox = new SandboxManager();
            LOGGER.info("Sandbox enabled (maxConcurrent={}, cacheSize={})",
                config.sandbox.maxConcurrent, config.sandbox.cacheSize);
        }

        // Web server + dashboard
        if (config.webserver.enabled) {
            // The literal true is passed as the first argument, and the bind address, port and
            // auth token come from config.
            webServer = new WebServer(true, config.webserver.bindAddress,
                config.webserver.port, config.webserver.authToken);
            webServer.start();
        }

        LOGGER.info("SelmeZo initialized — {} mods, {} items, {} enchants, {} checks",
            registryScanner.getModCount(),
            registryScanner.getItemCount(),
            registryScanner.getEnchantmentCount(),
            checkManager.checkCount());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        registryScanner.saveCache();
        // The optional subsystems are null when disabled, hence the guards. The registry cache is
        // saved regardless.
        if (sandbox != null) sandbox.shutdown();
        if (webServer != null) webServer.stop();
        LOGGER.info("SelmeZo shutting down — cache saved");
    }

    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This UUID is the key for every per-player store cleared below.
        UUID uuid = event.getEntity().m_20148_();
        punishmentManager.removePlayer(uuid);
        PacketInterceptor.getPlayerManager().remove(uuid);
        // Both the injector and its channel tracker may be absent, so each one is checked before
        // reset.
        if (nettyInjector != null && nettyInjector.getChannelTracker() != null) {
            nettyInjector.getChannelTracker().reset(uuid);
        }
        // Looked up by class. A null result means the check is not present, and then nothing is
        // removed.
        PayloadRateCheck prc = checkManager.getCheck(PayloadRateCheck.class);
        if (prc != null) prc.removePlayer(uuid);
    }

    /**
     * Handle player respawn/dimension-change cloning.
     * Resets the BeansPlayer wrapper's state and points it at the new entity instance.
     */
    private void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        // Only server players are looked up. If no wrapper exists, the clone event is ignored.
        if (original instanceof ServerPlayer oldPlayer) {
            BeansPlayer bp = PacketInterceptor.getBeansPlayer(oldPlayer);
            if (bp != null) {
                // The state is reset before the wrapper is pointed at the new entity, so nothing
                // from the old entity carries over.
                bp.resetState();
                Player newPlayer = event.getEntity();
                if (newPlayer instanceof ServerPlayer np) {
                    bp.refreshPlayer(np);
                }
            }
        }
    }

    private void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires twice per tick, once for START and once for END. The lag monitor
        // therefore ticks in both phases, while the work below runs once per tick.
        if (lagMonitor != null) lagMonitor.tick();
        if (event.phase == TickEvent.Phase.END) {
            // Decay punishment scores by 1 each tick
            if (punishmentManager != null) {
                // At the normal 20 ticks per second, a score of 100 reaches zero after 5 seconds.
                punishmentManager.decayAll(1);
            }
            // Per-tick check update
            if (checkManager != null) {
                checkManager.tick();
            }
        }
    }

    // === Accessors ===
    public static SelmeZo getInstance() { return instance; }
    /**
     * These getters return null before onServerAboutToStart has run.
     */
    public SelmeZoConfig getConfig() { return config; }
    public RegistryScanner getRegistryScanner() { return registryScanner; }
    public NettyInjector getNettyInjector() { return nettyInjector; }
    public PunishmentManager getPunishmentManager() { return punishmentManager; }
    public CheckManager getCheckManager() { return checkManager; }
    public AntiXraySubscriber getAntiXray() { return antiXray; }
    public SandboxManager getSandbox() { return sandbox; }
    public LagMonitor getLagMonitor() { return lagMonitor; }
    public WebServer getWebServer() { return webServer; }
    public MinecraftServer getServer() { return server; }
    public long getStartTime() { return startTime; }
}
