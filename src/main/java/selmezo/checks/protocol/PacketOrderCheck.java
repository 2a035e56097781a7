package selmezo.checks.protocol;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;

/**
 * Ensures packets arrive in a logical, expected order.
 * <p>
 * Checked sequences:
 * <ul>
 *   <li>Swing typically precedes or accompanies Interact — repeated interacts without a recent swing are flagged.</li>
 *   <li>A digging START must not follow another START without a STOP or ABORT in between,
 *   unless that START broke its block at once.</li>
 * </ul>
 */
public class PacketOrderCheck extends Check {

    /**
     * An interact counts as swing-less when over 500ms has passed since the last swing.
     */
    private static final long SWING_WINDOW_NANOS    = 500_000_000L; // 500ms
    private static final int  MAX_CONSECUTIVE_NO_SWING = 3;

    private final Map<UUID, PlayerSequence> sequences = new ConcurrentHashMap<>();

    public PacketOrderCheck() { super("packetorder"); }

    @Override
    public void check(BeansPlayer player, Object packet) {
        // State is kept per player for the map's lifetime; nothing in this class removes entries.
        PlayerSequence seq = sequences.computeIfAbsent(player.getUuid(), k -> new PlayerSequence());
        long now = System.nanoTime();

        if (packet instanceof ServerboundSwingPacket) {
            seq.lastSwing = now;
            // Any swing clears the run of swing-less interacts.
            seq.noSwingAttacks.set(0);
        } else if (packet instanceof ServerboundInteractPacket interact) {
            // Only interacts for which this returns false are counted.
            if (!interact.m_134061_()) {
                // Before any swing lastSwing is 0, so the gap is huge and every early interact
                // counts.
                long sinceSwing = now - seq.lastSwing;
                if (sinceSwing > SWING_WINDOW_NANOS) {
                    int nsa = seq.noSwingAttacks.incrementAndGet();
                    // Example: the third swing-less interact in a row flags with 1 and restarts
                    // the count.
                    if (nsa >= MAX_CONSECUTIVE_NO_SWING) {
                        flag(player, 1);
                        seq.noSwingAttacks.set(0); // reset
                    }
                }
            }
        } else if (packet instanceof ServerboundPlayerActionPacket action) {
            switch (action.m_134285_()) {
                case START_DESTROY_BLOCK -> {
                    // A second START while still digging flags and cancels this packet, but
                    // digging stays true. A dig whose block is already gone was an instant break
                    // (creative, or a block that breaks at once), which sends no STOP.
                    if (seq.digging && !player.getServerPlayer().m_9236_().m_8055_(seq.digPos).m_60795_()) {
                        // Double-start: potential fake-break exploit
                        flag(player, 1);
                        requestCancel();
                    }
                    seq.digging = true;
                    seq.digPos = action.m_134281_();
                }
                // Either STOP or ABORT ends the dig, so a following START is accepted.
                case STOP_DESTROY_BLOCK, ABORT_DESTROY_BLOCK -> seq.digging = false;
                default -> {}
            }
        }
    }

    private static class PlayerSequence {
        volatile long lastSwing;
        volatile boolean digging;
        volatile BlockPos digPos;
        final AtomicInteger noSwingAttacks = new AtomicInteger();
    }
}
