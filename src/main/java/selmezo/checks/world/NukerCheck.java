/*
 * Flags players who start breaking several distinct blocks within a short burst, and marks starts
 * aimed well away from where the player looks. For each start-destroy action it may first test the
 * angle between the look vector and the block centre. It then appends a record to a 100 ms list
 * per player. Five or more recent records spread over more than two positions flag and request
 * cancellation.
 */
package selmezo.checks.world;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class NukerCheck extends Check {

    private static final long WINDOW_NANOS = 100_000_000L;
    private static final int MAX_BREAKS_PER_WINDOW = 5;
    /**
     * Cosine of 60 degrees (0.5): a block centre passes the view test when its angle from the look
     * vector is at most 60 degrees.
     */
    private static final double MAX_ANGLE_COS = Math.cos(Math.toRadians(60));

    private final Map<UUID, NukerTracker> trackers = new ConcurrentHashMap<>();

    public NukerCheck() {
        super("nuker");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundPlayerActionPacket action)) return;
        if (action.m_134285_() != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) return;

        UUID uuid = player.getUuid();
        long now = System.nanoTime();

        NukerTracker tracker = trackers.computeIfAbsent(uuid, k -> new NukerTracker());
        ServerPlayer sp = player.getServerPlayer();
        // The tracker is created before this return, so even a player without a server player gets
        // an empty tracker entry.
        if (sp == null) return;

        ItemStack hand = sp.m_21205_();
        // moddedTool is true only when the held stack passes the first test and the registry key
        // component compared here is not "minecraft"; such tools skip the view test below.
        boolean moddedTool = !hand.m_41619_() && !ForgeRegistries.ITEMS.getKey(hand.m_41720_()).m_135827_().equals("minecraft");
        
        // If modded tool, disregard block targetting
        if (!moddedTool && !isLookingAtBlock(sp, action.m_134281_())) {
            // The view test only adds a weight of 1 and requests no cancellation.
            flag(player, 1);
        }

        tracker.breaks.add(new BreakRecord(action.m_134281_(), now));
        tracker.breaks.removeIf(b -> now - b.time > WINDOW_NANOS);

        if (tracker.breaks.size() >= MAX_BREAKS_PER_WINDOW) {
            // Example: five records on positions A, A, B, C, D give four unique positions and a
            // flag of 4, while five records on only A and B pass.
            Set<BlockPos> uniquePos = new HashSet<>(tracker.breaks.stream().map(b -> b.pos).toList());
            if (uniquePos.size() > 2) {
                flag(player, Math.min(10, uniquePos.size()));
                this.requestCancel();
            }
        }
    }

    private boolean isLookingAtBlock(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double dx = pos.m_123341_() + 0.5 - eye.f_82479_;
        double dy = pos.m_123342_() + 0.5 - eye.f_82480_;
        double dz = pos.m_123343_() + 0.5 - eye.f_82481_;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A block centre within 0.01 of the eye counts as looked at, which also avoids dividing by
        // a near-zero distance.
        if (dist < 0.01) return true;
        // Dividing by the distance normalises the offset, so dot is the cosine of the angle when
        // the look vector has unit length.
        double dot = (dx * look.f_82479_ + dy * look.f_82480_ + dz * look.f_82481_) / dist;
        return dot >= MAX_ANGLE_COS;
    }

    private record BreakRecord(BlockPos pos, long time) {}

    private static class NukerTracker {
        final List<BreakRecord> breaks = new CopyOnWriteArrayList<>();
    }
}
