/*
 * Keeps, per item id, the set of loot table ids reported as able to drop it; canDropFrom only asks
 * whether an item has at least one entry.
 */
package selmezo.discovery;

import selmezo.SelmeZo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LootTableIndex {
    // item_id -> Set<loot_table_id>
    private final Map<String, Set<String>> lootSources = new ConcurrentHashMap<>();

    public void index(String itemId, String lootTableId) {
        // Indexing the same pair twice adds nothing, since the set drops duplicates.
        lootSources.computeIfAbsent(itemId, k -> new HashSet<>()).add(lootTableId);
        SelmeZo.LOGGER.debug("Loot index: {} can drop from {}", itemId, lootTableId);
    }

    public boolean canDropFrom(String itemId) { return lootSources.containsKey(itemId); }
}
