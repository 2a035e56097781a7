package selmezo.checks.inventory;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.validation.DataValidator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Validates container click packets: slot range and the carried item.
 * Tracks open containers per player.
 * flag weight: 5.
 */
public class ContainerCheck extends Check {

    // Track open containers
    private final Map<UUID, Integer> openContainers = new ConcurrentHashMap<>();

    public ContainerCheck() { super("container"); }

    /**
     * Keeps one container id per player; a second open replaces the first rather than stacking.
     */
    public void trackContainerOpen(UUID playerId, int containerId) {
        openContainers.put(playerId, containerId);
    }

    public void trackContainerClose(UUID playerId) {
        openContainers.remove(playerId);
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundContainerClickPacket click)) return;

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        // Validate slot number is within range
        int slotNum = click.m_133962_();
        // -1 and -999 (a click outside the window, which drops the carried stack) are accepted as
        // slot numbers alongside 0 to 200; anything else below 0 or above 200 is flagged at weight
        // 5 and cancelled before the carried item is read.
        if ((slotNum < -1 && slotNum != -999) || slotNum > 200) {
            flag(player, 5);
            requestCancel();
            return;
        }

        // Validate carried item if present
        ItemStack carried = click.m_179581_();
        // An empty carried stack skips validation, so only a held item is passed to DataValidator.
        if (!carried.m_41619_()) {
            if (!DataValidator.getInstance().validateItemStack(carried, sp)) {
                flag(player, 5);
                requestCancel();
            }
        }
    }
}
