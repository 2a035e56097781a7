/*
 * Records the id of every item that some recipe in a recipe manager produces, so hasRecipe can
 * later answer whether any recipe yields a given item id.
 */
package selmezo.discovery;

import selmezo.SelmeZo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeCrawler {
    // output_item_id -> Set<output_item_id>; only the keys are queried
    private final Map<String, Set<String>> outputsToRecipes = new HashMap<>();

    public void scan(RecipeManager recipeManager) {
        for (Recipe<?> entry : recipeManager.m_44051_().stream().toList()) {
            ItemStack result = entry.m_8043_();
            // Null results, and stacks for which m_41619_ is true, are skipped and never recorded.
            if (result == null || result.m_41619_()) continue;

            // The registry key, such as "minecraft:stone", becomes the map key, so many recipes
            // with one output collapse to one entry.
            String itemId = ForgeRegistries.ITEMS.getKey(result.m_41720_()).toString();
            outputsToRecipes.computeIfAbsent(itemId, k -> new HashSet<>()).add(itemId);
        }
        // This counts distinct output items, not recipes.
        SelmeZo.LOGGER.info("RecipeCrawler: {} items have known recipes", outputsToRecipes.size());
    }

    public boolean hasRecipe(String itemId) {
        return outputsToRecipes.containsKey(itemId);
    }
}
