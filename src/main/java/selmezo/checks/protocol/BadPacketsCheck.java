/*
 * Flags move packets that carry non-finite values, coordinates beyond thirty million, or pitch
 * outside -90 to 90, and flags interacts when the player's stored pitch is outside that range.
 * check picks a handler by packet type. Each move test returns after its first flag, so one move
 * packet is flagged at most once. Non-finite values weigh 20, far coordinates 15, bad move pitch
 * 10 and bad interact pitch 5.
 */
package selmezo.checks.protocol;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;

/**
 * Flags corrupt or invalid protocol packets.
 * <p>
 * <ul>
 *   <li>Out-of-range position coordinates</li>
 *   <li>NaN/Infinity in position or rotation fields</li>
 *   <li>Pitch out of valid range [-90, 90]</li>
 * </ul>
 */
public class BadPacketsCheck extends Check {

    public BadPacketsCheck() { super("badpackets"); }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (packet instanceof ServerboundMovePlayerPacket move) {
            checkMove(player, move);
        } else if (packet instanceof ServerboundInteractPacket) {
            checkInteract(player);
        } else if (packet instanceof ServerboundPlayerCommandPacket) {
        }
    }

    private void checkMove(BeansPlayer player, ServerboundMovePlayerPacket move) {
        // The coordinate tests run only when this returns true; each getter is called with 0.
        if (move.m_179683_()) {
            double x = move.m_134129_(0);
            double y = move.m_134140_(0);
            double z = move.m_134146_(0);

            // Non-finite values are tested first, because a NaN would fail every later comparison.
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)
                    || Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) {
                flag(player, 20);
                // Returning here also skips the rotation tests for this packet.
                return;
            }
            // Y has no range test here; only x and z are bounded.
            if (Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000) {
                flag(player, 15);
                return;
            }
        }

        if (move.m_179684_()) {
            float pitch = move.m_134142_(0);
            float yaw   = move.m_134131_(0);

            // Yaw is only tested for being finite; any finite yaw passes.
            if (Float.isNaN(pitch) || Float.isNaN(yaw)
                    || Float.isInfinite(pitch) || Float.isInfinite(yaw)) {
                flag(player, 20);
                return;
            }
            if (pitch > 90.0f || pitch < -90.0f) {
                flag(player, 10);
                return;
            }
        }
    }

    private void checkInteract(BeansPlayer player) {
        // Basic sanity checks
        PlayerState state = player.getState();
        // Reads the pitch saved in the player's state, not a value from the interact packet.
        float pitch = (float) state.pitch;
        if (pitch > 90.0f || pitch < -90.0f) {
            flag(player, 5);
        }
    }
}
