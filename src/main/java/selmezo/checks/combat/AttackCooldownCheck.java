/*
 * Flags attacks that come too soon after the same player's previous attack, timing them with
 * System.nanoTime per UUID. The required gap is the attribute-derived cooldown, shortened by
 * smoothed round-trip time and a grace margin but never below 50 ms.
 */
package selmezo.checks.combat;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Detects attacks that arrive faster than the attack cooldown derived from the
 * player's attack speed attribute, with latency compensation and a grace margin.
 */
public class AttackCooldownCheck extends Check {

    private static final double MIN_INTERVAL_MS = 50.0;
    private static final double GRACE_MS = 80.0;

    private final Map<UUID, Long> lastAttack = new ConcurrentHashMap<>();

    public AttackCooldownCheck() {
        super("attackcooldown");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundInteractPacket interact)) return;
        if (interact.m_134061_()) return; // Only attacks, not interact

        ServerPlayer sp = player.getServerPlayer();
        AttributeInstance attr = sp.m_21051_(Attributes.f_22283_);
        double attackSpeed = attr != null ? attr.m_22135_() : 4.0;

        // Attribute value 4.0 gives 20 / 4 × 50 = 250 ms; the 0.1 floor avoids dividing by zero or
        // a negative and caps the cooldown at 10000 ms.
        double cooldownMs = (20.0 / Math.max(attackSpeed, 0.1)) * 50.0;

        long now = System.nanoTime();
        Long prev = lastAttack.get(player.getUuid());

        if (prev != null) {
            long elapsedNs = now - prev;
            long elapsed = elapsedNs / 1_000_000L;

            // RTT counts at most 80% of the cooldown. Example: 250 ms cooldown and 100 ms RTT give
            // effective 150 and threshold max(50, 70) = 70 ms.
            double rtt = Math.min(player.getLatencyTracker().smoothedRttMs(), cooldownMs * 0.8);
            double effective = Math.max(MIN_INTERVAL_MS, cooldownMs - rtt);
            double threshold = Math.max(MIN_INTERVAL_MS, effective - GRACE_MS);

            // The gap must also be under half the cooldown; 40 ms of 250 gives ratio 0.16 and VL
            // (int) 8.4 = 8. Zero-millisecond gaps are ignored.
            if (elapsed > 0 && elapsed < threshold && elapsed < cooldownMs * 0.5) {
                double ratio = (double) elapsed / cooldownMs;
                flag(player, Math.min(10, (int)((1.0 - ratio) * 10)));
            }
        }

        // Stored after every attack, flagged or not, so each interval runs from the directly
        // preceding attack.
        lastAttack.put(player.getUuid(), now);
    }
}
