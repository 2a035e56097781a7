// Stand-in for Minecraft 1.19.2's RecipeManager (see README: stubs/): the stand-in server loads no recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    public Collection<Recipe<?>> m_44051_() { return recipes; }
}
