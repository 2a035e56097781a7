/*
 * Flags an attack, and requests its cancellation, when it arrives within 50 ms of the same
 * player's last use-item packet, tracked per UUID in lastUseItem.
 */
package selmezo.checks.combat;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;

/**
 * Detects sword autoblocking by checking if an attack packet arrives
 * within 50ms after a use-item (right-click) packet.
 */
public class AutoBlockCheck extends Check {

    private static final long BLOCK_ATTACK_WINDOW_NANOS = 50_000_000;

    private final Map<UUID, Long> lastUseItem;

    public AutoBlockCheck() {
        super("autoblock");
        this.lastUseItem = new ConcurrentHashMap<>();
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (packet instanceof ServerboundUseItemPacket) {
            // The entry is never removed, so every attack within 50 ms of one use-item packet is
            // flagged, not just the first.
            lastUseItem.put(player.getUuid(), System.nanoTime());
            return;
        }

        if (packet instanceof ServerboundInteractPacket interact) {
            // Packets with m_134061_() true return without touching lastUseItem.
            if (interact.m_134061_()) return;

            Long last = lastUseItem.get(player.getUuid());
            // With no use-item seen yet for this player there is nothing to compare.
            if (last == null) return;

            long elapsed = System.nanoTime() - last;
            // A 30 ms gap is 30,000,000 ns, under 50,000,000, so VL 2 and cancellation follow.
            if (elapsed < BLOCK_ATTACK_WINDOW_NANOS) {
                flag(player, 2);
                requestCancel();
            }
        }
    }

}
