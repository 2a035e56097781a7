/*
 * Looks up tag members stored under keys of the form registry#tagId; the map is never filled here,
 * so every lookup returns an empty set.
 */
package selmezo.discovery;

import selmezo.SelmeZo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TagAnalyzer {
    private final Map<String, Set<String>> tagContents = new HashMap<>();

    public void scan() {
        SelmeZo.LOGGER.info("TagAnalyzer: {} tags indexed (stub)", tagContents.size());
    }

    public Set<String> getBlocksInTag(String tagId) {
        // Same as get("blocks", tagId).
        return tagContents.getOrDefault("blocks#" + tagId, Set.of());
    }

    public Set<String> get(String registry, String tagId) {
        return tagContents.getOrDefault(registry + "#" + tagId, Set.of());
    }
}
