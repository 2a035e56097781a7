// Stand-in for Minecraft 1.19.2's FoodData (see README: stubs/): a full bar.
package net.minecraft.world.food;

public class FoodData {
    public int m_38702_() { return 20; }
    public float m_38722_() { return 5.0f; }
}
