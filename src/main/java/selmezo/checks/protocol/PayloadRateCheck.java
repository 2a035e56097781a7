/*
 * Limits plugin-message packets to ten per player in any one-second sliding window. Each packet's
 * nanoTime is appended to that player's deque, and stamps older than a second are pruned before
 * counting. Over the limit, the packet is flagged and cancelled. The minecraft:brand channel is
 * never counted.
 */
package selmezo.checks.protocol;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;

/**
 * Rate-limits plugin message (CustomPayload) packets per player per second.
 */
public class PayloadRateCheck extends Check {

    private static final long WINDOW_NANOS   = 1_000_000_000L; // 1 second
    private static final int  MAX_PAYLOADS   = 10;

    private final Map<UUID, Deque<Long>> payloadTimes = new ConcurrentHashMap<>();

    public PayloadRateCheck() { super("payloadrate"); }

    public void removePlayer(UUID uuid) {
        // Without this call, a player's deque stays in the map after the player stops sending.
        payloadTimes.remove(uuid);
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundCustomPayloadPacket custom)) return;

        // The minecraft:brand channel is exempt
        ResourceLocation id = custom.m_179589_();
        if (id.m_135827_().equals("minecraft") && id.m_135815_().equals("brand")) return;

        UUID uuid  = player.getUuid();
        long now   = System.nanoTime();
        Deque<Long> times = payloadTimes.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
        // The new stamp is added before pruning, so it counts. Example: an eleventh packet within
        // one second makes the size 11, which is flagged, and the stamp of a cancelled packet
        // still counts.
        times.addLast(now);
        times.removeIf(t -> now - t > WINDOW_NANOS);

        if (times.size() > MAX_PAYLOADS) {
            flag(player, 2);
            requestCancel(); // Drop the excess payload
        }
    }
}
