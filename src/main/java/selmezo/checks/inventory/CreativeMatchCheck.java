/*
 * Checks the item in a creative-mode slot packet before the game uses it. The item's type must be
 * in the Forge item registry, its count must lie in 1..64 and must not exceed what m_41741_
 * returns, and DataValidator must accept the stack. Each failed step flags weight 5, asks for
 * cancellation and returns, so a later step only sees items that passed the earlier ones. Null or
 * m_41619_ items return without any check.
 */
package selmezo.checks.inventory;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.validation.DataValidator;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Validates item type and stack count server-side for creative mode transactions.
 * flag weight: 5.
 */
public class CreativeMatchCheck extends Check {

    public CreativeMatchCheck() { super("creativematch"); }

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundSetCreativeModeSlotPacket p)) return;

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        ItemStack item = p.m_134564_();
        if (item == null || item.m_41619_()) return;

        // Validate item exists
        if (!ForgeRegistries.ITEMS.containsValue(item.m_41720_())) {
            flag(player, 5);
            requestCancel();
            return;
        }

        // Validate count
        int count = item.m_41613_();
        // Example: a count of 65 or of 0 fails here, whatever the per-item limit below would
        // allow.
        if (count < 1 || count > 64) {
            flag(player, 5);
            requestCancel();
            return;
        }

        // Validate max stack size
        int maxStack = item.m_41741_();
        // A count of 64 passes the range test above but still fails here if m_41741_ returns 16.
        if (count > maxStack) {
            flag(player, 5);
            requestCancel();
            return;
        }

        // Validate via DataValidator
        if (!DataValidator.getInstance().validateItemStack(item, sp)) {
            flag(player, 5);
            requestCancel();
        }
    }
}
