package selmezo.antixray;

import selmezo.SelmeZo;
import selmezo.core.BeansPlayer;
import selmezo.network.PacketInterceptor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.topx.topeatlib.math.FastMath;

/**
 * Reveals blocks hidden by the anti-xray index when a player's look ray passes through them, by
 * sending the real block state. A background thread traces every online player at most once per
 * TICK_INTERVAL_NS.
 */
public class RayTraceRevealer {

    private static final double REACH = 30.0;
    private static final int MAX_STEPS = 120;
    private static final double STEP = 0.3;
    /**
     * 40 ms in nanoseconds, matching the 40 ms fixed delay of the scheduled task.
     */
    private static final long TICK_INTERVAL_NS = 40_000_000L;

    /**
     * Maps each player's UUID to the blocks revealed to that player, each with the wall-clock
     * millis of its last reveal. A block is checked again for that player only after cacheTtlMs has
     * passed.
     */
    private final Map<UUID, Map<BlockPos, Long>> cache = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SelmeZo-Revealer");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong lastRunNanos = new AtomicLong(0);
    private final BlockIndex blockIndex;
    private final int cacheTtlMs;

    public RayTraceRevealer(BlockIndex blockIndex, int cacheTtlMs) {
        this.blockIndex = blockIndex;
        this.cacheTtlMs = cacheTtlMs;
        // First run after 100 ms, then 40 ms between the end of one run and the start of the next.
        executor.scheduleWithFixedDelay(this::tick, 100, 40, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        long now = System.nanoTime();
        // lastRunNanos starts at 0, so the first run always passes this gate. Later runs closer
        // than 40 ms together are dropped.
        long prev = lastRunNanos.getAndSet(now);
        if (now - prev < TICK_INTERVAL_NS) return;

        var config = SelmeZo.getInstance().getConfig().antixray;
        if (!config.rayTrace) return;

        double tps = getTps();
        // Tracing stops entirely below the configured TPS floor.
        if (tps < config.rayTraceTpsThreshold) return;

        MinecraftServer server = SelmeZo.getInstance().getRegistryScanner().getServer();
        if (server == null) return;

        // The closer TPS gets to the threshold, the more runs are skipped
        double skipChance = Math.max(0, 1.0 - (tps - config.rayTraceTpsThreshold) / (20.0 - config.rayTraceTpsThreshold));
        // Example: with a threshold of 15 and TPS of 17.5, skipChance = 1 - 2.5/5 = 0.5, so about
        // half the runs are skipped. At 20 TPS nothing is skipped.
        if (skipChance > 0 && Math.random() < skipChance) return;

        // The players come from the concurrent BeansPlayer map, not the server thread's player
        // list. Players without a BeansPlayer entry are not traced.
        for (BeansPlayer bp : PacketInterceptor.getPlayerManager().all()) {
            performTrace(bp.getServerPlayer(), bp);
        }
        // Players who left take their reveals with them.
        cache.keySet().removeIf(id -> PacketInterceptor.getPlayerManager().get(id) == null);
    }

    /**
     * Walks the grid of blocks along the player's look ray from the eye position. It stops past
     * REACH or after MAX_STEPS cells, whichever comes first.
     */
    public void performTrace(ServerPlayer player, BeansPlayer bp) {
        Vec3 eyePos = player.m_146892_();
        Vec3 look = player.m_20154_();

        ServerLevel level = player.m_9236_();

        double originX = eyePos.f_82479_;
        double originY = eyePos.f_82480_;
        double originZ = eyePos.f_82481_;
        double dirX = look.f_82479_;
        double dirY = look.f_82480_;
        double dirZ = look.f_82481_;

        // An axis with no direction gets a huge inverse, so the walk never steps along that axis.
        double invDirX = dirX != 0 ? 1.0 / dirX : Double.MAX_VALUE;
        double invDirY = dirY != 0 ? 1.0 / dirY : Double.MAX_VALUE;
        double invDirZ = dirZ != 0 ? 1.0 / dirZ : Double.MAX_VALUE;

        int x = FastMath.floor(originX);
        int y = FastMath.floor(originY);
        int z = FastMath.floor(originZ);

        int stepX = dirX > 0 ? 1 : -1;
        int stepY = dirY > 0 ? 1 : -1;
        int stepZ = dirZ > 0 ? 1 : -1;

        // tMax is the ray distance to the first boundary on each axis. It is in blocks when the
        // look vector has unit length. Example: originX 3.25 moving +x gives (4 - 3.25) * 1 =
        // 0.75.
        double tMaxX = dirX != 0 ? ((x + (dirX > 0 ? 1 : 0)) - originX) * invDirX : Double.MAX_VALUE;
        double tMaxY = dirY != 0 ? ((y + (dirY > 0 ? 1 : 0)) - originY) * invDirY : Double.MAX_VALUE;
        double tMaxZ = dirZ != 0 ? ((z + (dirZ > 0 ? 1 : 0)) - originZ) * invDirZ : Double.MAX_VALUE;

        // tDelta is the ray distance needed to cross one whole block on that axis. It is always
        // positive because stepX has the same sign as dirX.
        double tDeltaX = dirX != 0 ? stepX * invDirX : Double.MAX_VALUE;
        double tDeltaY = dirY != 0 ? stepY * invDirY : Double.MAX_VALUE;
        double tDeltaZ = dirZ != 0 ? stepZ * invDirZ : Double.MAX_VALUE;

        Map<BlockPos, Long> revealed = cache.computeIfAbsent(player.m_20148_(), id -> new ConcurrentHashMap<>());
        // Voxel traversal along the look direction, one block boundary per step
        for (int i = 0; i < MAX_STEPS; i++) {
            BlockPos pos = new BlockPos(x, y, z);

            // A missing entry reads as 0, so a block not yet revealed to this player is checked.
            long cached = revealed.getOrDefault(pos, 0L);
            long now = System.currentTimeMillis();
            // At most one reveal of each block to each player per TTL.
            if (cached < now - cacheTtlMs) {
                BlockState realState = level.m_8055_(pos);
                if (blockIndex.isHidden(realState)) {
                    MinecraftServer server = player.m_20194_();
                    if (server != null) {
                        // The packet is queued onto the server thread, not sent from the revealer
                        // thread.
                        server.execute(() ->
                                bp.getServerPlayer().f_8906_.m_9829_(
                                        new ClientboundBlockUpdatePacket(pos, realState)));
                    }
                    revealed.put(pos, now);
                }
            }

            // Steps along the axis whose boundary is nearest. On ties the Y or Z branch is taken.
            if (tMaxX < tMaxY) {
                // The walk ends once the next boundary lies beyond REACH.
                if (tMaxX > REACH) return;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > REACH) return;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > REACH) return;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
    }

    /**
     * Dropping the section's entries makes the next ray through that section check its blocks
     * again, for every player.
     */
    public void reveal(long sectionKey) {
        invalidateSection(sectionKey);
    }

    public void invalidateSection(long chunkSectionKey) {
        cache.values().forEach(revealed -> revealed.keySet().removeIf(pos -> sectionKey(pos) == chunkSectionKey));
    }

    /**
     * Takes block coordinates. They are shifted to section coordinates here.
     */
    public void invalidatePosition(int x, int y, int z) {
        invalidateSection(sectionKey(x, y, z));
    }

    public void shutdown() {
        executor.shutdown();
    }

    private double getTps() {
        MinecraftServer server = SelmeZo.getInstance().getRegistryScanner().getServer();
        if (server == null) return 20.0;
        double mspt = server.m_129903_();
        // Turns milliseconds per tick into TPS, capped at 20. Example: 50 ms gives 20 and 100 ms
        // gives 10. The floor of 1 ms keeps the division finite.
        return Math.min(20.0, 1000.0 / Math.max(mspt, 1));
    }

    // Packs section coordinates: x in the upper 32 bits, y and z in 16 bits each
    private static long sectionKey(BlockPos pos) {
        return ((long)(pos.m_123341_() >> 4) & 0xFFFFFFFFL) << 32
                | ((long)(pos.m_123342_() >> 4) & 0xFFFFL) << 16
                | ((long)(pos.m_123343_() >> 4) & 0xFFFFL);
    }

    private static long sectionKey(int x, int y, int z) {
        return ((long)(x >> 4) & 0xFFFFFFFFL) << 32
                | ((long)(y >> 4) & 0xFFFFL) << 16
                | ((long)(z >> 4) & 0xFFFFL);
    }
}
