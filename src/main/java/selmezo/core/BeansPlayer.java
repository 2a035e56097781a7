/*
 * Keeps the server-side record for one connected player: a live PlayerState, a per-tick history of
 * its snapshots, ping transactions and latency samples, a compensated world, and the last known
 * positions of other entities. tick copies the server player's active effects into the state and
 * then pushes a snapshot, so the history holds copies rather than the live object. Entity data
 * lives in two maps keyed by entity id. entityPositions holds the latest absolute position, which
 * relative deltas shift in place, and trackedEntities holds each entity's bounded position and
 * velocity history. untrackEntity, clearTrackedEntities and resetState empty both maps together.
 */
package selmezo.core;

import selmezo.simulation.CompensatedWorld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class BeansPlayer {

    private final UUID uuid;
    private volatile ServerPlayer serverPlayer;
    private final PlayerState state;
    private final StateHistory history;
    private final TransactionManager transactionManager;
    private final LatencyTracker latencyTracker;
    private final CompensatedWorld compensatedWorld;
    private final AtomicInteger lastContainerId;

    private final ConcurrentHashMap<Integer, EntityPositionHistory> trackedEntities;
    private final ConcurrentHashMap<Integer, double[]> entityPositions;

    private volatile long lastFireworkBoost = 0;
    private volatile ClientInfo clientInfo;

    /**
     * startAt has to come after state is created because it writes into it, and CompensatedWorld
     * receives this object while the constructor is still running, after every other field is set.
     */
    public BeansPlayer(ServerPlayer player) {
        this.lastContainerId = new AtomicInteger(-1);
        this.trackedEntities = new ConcurrentHashMap<>();
        this.entityPositions = new ConcurrentHashMap<>();
        this.clientInfo = new ClientInfo();
        this.uuid = player.m_20148_();
        this.serverPlayer = player;
        this.state = new PlayerState();
        startAt(player);
        this.history = new StateHistory();
        this.transactionManager = new TransactionManager();
        this.latencyTracker = new LatencyTracker();
        this.compensatedWorld = new CompensatedWorld(this);
    }

    public void resetState() {
        // Zeroes motion, movement flags and the tick counter, and clears every history so no stale
        // sample outlives a reset; position (refreshPlayer starts it at the new player's), health,
        // rotation and effects are left as they are.
        state.dx = state.dy = state.dz = 0;
        state.onGround = false;
        state.isSneaking = state.isSprinting = state.isFlying = state.isGliding = state.isSwimming = false;
        state.tickCount = 0;
        history.clear();
        transactionManager.clear();
        clearTrackedEntities();
        compensatedWorld.clear();
    }

    /**
     * Swaps in a new server player object while keeping all history, and starts the position at
     * the new player's; the UUID captured at construction is not updated.
     */
    public void refreshPlayer(ServerPlayer player) {
        this.serverPlayer = player;
        startAt(player);
    }

    /**
     * Sets the position and the last position to where player stands, so the first move is
     * measured from there.
     */
    private void startAt(ServerPlayer player) {
        state.x = state.lastX = player.m_20185_();
        state.y = state.lastY = player.m_20186_();
        state.z = state.lastZ = player.m_20189_();
    }

    /**
     * Call once per server tick. The tick counter advances, the effects are replaced by the server
     * player's current ones, and a snapshot copy is pushed, so later edits to the live state do
     * not alter the history.
     */
    public void tick() {
        state.tickCount++;
        state.effects.clear();
        serverPlayer.m_21220_().forEach(e -> state.effects.add(e));
        history.push(state.snapshot());
    }

    /**
     * Stores the latest position and also a history entry with the given velocity. A first
     * sighting creates the history, so later updates and deltas for this id are recorded too.
     */
    public void trackEntity(int entityId, double x, double y, double z, double dx, double dy, double dz) {
        entityPositions.put(entityId, new double[]{x, y, z});
        EntityPositionHistory hist = trackedEntities.get(entityId);
        if (hist == null) {
            hist = new EntityPositionHistory();
            trackedEntities.put(entityId, hist);
        }
        hist.push(x, y, z, dx, dy, dz);
    }

    /**
     * An absolute update carries no velocity, so the most recently recorded velocity is carried
     * forward into the new history entry.
     */
    public void updateEntityPosition(int entityId, double x, double y, double z) {
        entityPositions.put(entityId, new double[]{x, y, z});
        EntityPositionHistory hist = trackedEntities.get(entityId);
        if (hist != null) {
            // getVelocity returns null on an empty history, and a zero velocity is pushed in that
            // case.
            Vec3 vel = hist.getVelocity(0);
            double vx = vel != null ? vel.f_82479_ : 0, vy = vel != null ? vel.f_82480_ : 0, vz = vel != null ? vel.f_82481_ : 0;
            hist.push(x, y, z, vx, vy, vz);
        } else {
            // An unknown id starts being tracked here with zero velocity.
            trackEntity(entityId, x, y, z, 0, 0, 0);
        }
    }

    /**
     * Only an entity whose absolute position is already known can move. A delta for an unknown id
     * is dropped because there is no base to add it to.
     */
    public void applyEntityDelta(int entityId, short dx, short dy, short dz) {
        double[] pos = entityPositions.get(entityId);
        if (pos == null) return;
        // Relative move deltas are encoded in 1/4096 block units
        pos[0] += dx / 4096.0;
        // For example, dx = 8192 moves x by 2.0 blocks and dx = -1024 moves it by -0.25. The array
        // stored in the map is changed in place.
        pos[1] += dy / 4096.0;
        pos[2] += dz / 4096.0;
        EntityPositionHistory hist = trackedEntities.get(entityId);
        // The shifted position is pushed with the last recorded velocity, as in
        // updateEntityPosition.
        if (hist != null) {
            Vec3 vel = hist.getVelocity(0);
            double vx = vel != null ? vel.f_82479_ : 0, vy = vel != null ? vel.f_82480_ : 0, vz = vel != null ? vel.f_82481_ : 0;
            hist.push(pos[0], pos[1], pos[2], vx, vy, vz);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored array that applyEntityDelta updates in
     * place. Returns null if the id has no position.
     */
    public double[] getEntityCurrentPosition(int entityId) {
        double[] pos = entityPositions.get(entityId);
        return pos != null ? new double[]{pos[0], pos[1], pos[2]} : null;
    }

    public EntityPositionHistory getTrackedEntity(int entityId) { return trackedEntities.get(entityId); }

    /**
     * Once an id is removed, later deltas for it are ignored until a new absolute position
     * arrives.
     */
    public void untrackEntity(int entityId) {
        trackedEntities.remove(entityId);
        entityPositions.remove(entityId);
    }

    public void clearTrackedEntities() {
        trackedEntities.clear();
        entityPositions.clear();
    }

    public UUID getUuid() { return uuid; }
    public ServerPlayer getServerPlayer() { return serverPlayer; }
    public PlayerState getState() { return state; }
    public StateHistory getHistory() { return history; }
    public TransactionManager getTransactionManager() { return transactionManager; }
    public LatencyTracker getLatencyTracker() { return latencyTracker; }
    public CompensatedWorld getCompensatedWorld() { return compensatedWorld; }
    public AtomicInteger getLastContainerId() { return lastContainerId; }
    public long getLastFireworkBoost() { return lastFireworkBoost; }
    public void setLastFireworkBoost(long nanoTime) { this.lastFireworkBoost = nanoTime; }
    public ClientInfo getClientInfo() { return clientInfo; }
    /**
     * Replaces the whole ClientInfo rather than changing it, so a reader of the volatile field
     * sees either the old flags or the new ones, never a mix.
     */
    public void setClientBrand(String brand) { this.clientInfo = new ClientInfo(brand); }

    /**
     * Turns a client brand string into named boolean flags kept in insertion order. The
     * no-argument form holds no flags at all, so describe returns "unknown".
     */
    public static class ClientInfo {
        private final String raw;
        private final Map<String, Boolean> flags;

        public ClientInfo() { this.raw = "unknown"; this.flags = new LinkedHashMap<>(); }

        public ClientInfo(String raw) {
            this.raw = raw != null ? raw : "unknown";
            this.flags = new LinkedHashMap<>();
            // All matching is done on the lower-cased brand, so "Forge" and "FORGE" both set the
            // forge flag.
            String lower = this.raw.toLowerCase();
            flags.put("forge", lower.contains("forge"));
            flags.put("fabric", lower.contains("fabric"));
            flags.put("lunar", lower.contains("lunar"));
            flags.put("badlion", lower.contains("badlion"));
            flags.put("wurst", lower.contains("wurst"));
            // fastmath also matches the two-letter substring "fm" anywhere in the brand.
            flags.put("fastmath", lower.contains("fastmath") || lower.contains("fm"));
            // vanilla needs the whole brand to equal it, unlike the substring checks above.
            flags.put("vanilla", lower.equals("vanilla"));
            // The keyword list includes "wurst", so a brand that sets that flag also sets cheat.
            flags.put("cheat", detectCheat(lower));
        }

        private boolean detectCheat(String lower) {
            String[] keywords = {"wurst", "aristois", "impact", "future", "liquidbounce", "sigma", "flux", "novoline",
                "vape", "whiteout", "raze", "horizon", "moonlight", "remix", "inertia", "cheat", "hacked"};
            // Any keyword as a substring matches.
            for (String kw : keywords) if (lower.contains(kw)) return true;
            return false;
        }

        public String getRaw() { return raw; }
        public Map<String, Boolean> getFlags() { return flags; }
        /**
         * Lists the set flags in a fixed order joined by spaces. For example, brand "Fabric" gives
         * "Fabric". With no flag set, the raw brand is returned, so "my-client" gives "my-client".
         */
        public String describe() {
            List<String> parts = new ArrayList<>();
            if (Boolean.TRUE.equals(flags.get("vanilla"))) parts.add("Vanilla");
            if (Boolean.TRUE.equals(flags.get("forge"))) parts.add("Forge");
            if (Boolean.TRUE.equals(flags.get("fabric"))) parts.add("Fabric");
            if (Boolean.TRUE.equals(flags.get("lunar"))) parts.add("Lunar");
            if (Boolean.TRUE.equals(flags.get("badlion"))) parts.add("Badlion");
            if (Boolean.TRUE.equals(flags.get("wurst"))) parts.add("Wurst");
            if (Boolean.TRUE.equals(flags.get("fastmath"))) parts.add("FastMath");
            if (Boolean.TRUE.equals(flags.get("cheat"))) parts.add("CHEAT");
            if (parts.isEmpty()) parts.add(raw);
            return String.join(" ", parts);
        }
    }

    public static record TrackedEntity(double x, double y, double z, double dx, double dy, double dz) {}
}
