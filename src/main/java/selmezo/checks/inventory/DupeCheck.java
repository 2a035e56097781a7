package selmezo.checks.inventory;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Detects duplication bugs using inventory transaction auditing.
 * Compares inventory snapshots between container clicks for items that appear out of nowhere.
 * flag weight: newItems / 16, at least 1.
 */
public class DupeCheck extends Check {

    public DupeCheck() { super("dupe"); }

    // Track last inventory state to detect rapid modifications
    private final Map<UUID, ItemStack[]> lastSnapshot = new ConcurrentHashMap<>();
    private static final int MAX_TRACKED = 100;

    @Override
    public void check(BeansPlayer player, Object packet) {
        if (!(packet instanceof ServerboundContainerClickPacket click)) return;

        UUID uuid = player.getUuid();
        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        NonNullList<ItemStack> inventory = sp.m_150109_().f_35974_;
        // Copies, since the game changes a stack's count in place
        ItemStack[] current = inventory.stream().map(ItemStack::m_41777_).toArray(ItemStack[]::new);
        ItemStack[] prev = lastSnapshot.get(uuid);

        // The new snapshot is stored before the null check, so the first click only seeds the
        // baseline and is never compared.
        lastSnapshot.put(uuid, current);

        if (prev == null) return;

        // Limit map size
        if (lastSnapshot.size() > MAX_TRACKED) lastSnapshot.clear();

        // Check for suspicious rapid modifications
        int newItems = 0;
        int newNonEmpty = 0;
        // Only slots present in both snapshots are compared, so a change in inventory size never
        // indexes past either array.
        for (int i = 0; i < Math.min(current.length, prev.length); i++) {
            ItemStack cur = current[i];
            ItemStack old = prev[i];
            // A stack that shrank or turned into a different item with fewer or equal count adds
            // nothing; only filled slots and grown counts add to the total.
            if (ItemStack.m_41728_(cur, old)) continue; // no change
            if (cur.m_41619_() && !old.m_41619_()) continue; // item removed  normal
            if (!cur.m_41619_() && old.m_41619_()) {
                newNonEmpty++;
                newItems += cur.m_41613_();
            } else if (cur.m_41613_() > old.m_41613_()) {
                newItems += cur.m_41613_() - old.m_41613_();
            }
        }

        // flag only for large suspicious deltas (more than 1 new non-empty or growing stacks)
        if (newNonEmpty > 1 || newItems > 64) {
            // Weight is newItems / 16 with a floor of 1, e.g. 80 new items gives 5, and two newly
            // filled slots of 1 item each give 1.
            flag(player, Math.max(1, newItems / 16));
        }
    }
}
