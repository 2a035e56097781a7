// Stand-in for Minecraft 1.19.2's Player (see README: stubs/).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

public class Player extends LivingEntity {
    private final GameProfile profile;
    protected final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    public int f_36078_; // experience level

    public Player(ServerLevel level, GameProfile profile) {
        super(EntityType.f_20532_, level, profile.getId());
        this.profile = profile;
        attributes.put(Attributes.f_22283_, new AttributeInstance(Attributes.f_22283_));
    }

    public Abilities m_150110_() { return abilities; }
    public Inventory m_150109_() { return inventory; }
    public FoodData m_36324_() { return foodData; }
    public GameProfile m_36316_() { return profile; }
    public String m_6302_() { return profile.getName(); }
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    /**
     * No hotbar check: an index of 9 to 35 reads a main slot and others throw, while the game
     * gives an empty stack outside 0 to 8.
     */
    @Override public ItemStack m_21205_() { return inventory.f_35974_.get(inventory.f_35977_); }
    @Override public ItemStack m_21206_() { return inventory.f_35976_.get(0); }
    @Override protected double getEyeHeight() { return 1.62; }
}
