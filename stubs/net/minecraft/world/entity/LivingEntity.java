// Stand-in for Minecraft 1.19.2's LivingEntity (see README: stubs/): health, effects and attributes.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new ConcurrentHashMap<>();
    protected final Map<Attribute, AttributeInstance> attributes = new ConcurrentHashMap<>();

    public LivingEntity(EntityType<?> type, ServerLevel level) { super(type, level); }

    protected LivingEntity(EntityType<?> type, ServerLevel level, UUID uuid) { super(type, level, uuid); }

    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }
    /**
     * Health is fixed at 20 here, and so is max health; the game reads the synced health and the
     * max health attribute.
     */
    public float m_21223_() { return 20.0f; }
    public float m_21233_() { return 20.0f; }
    public ItemStack m_21205_() { return ItemStack.f_41583_; }
    public ItemStack m_21206_() { return ItemStack.f_41583_; }
    /** Elytra flight: the stand-in server never starts it. */
    public boolean m_21255_() { return false; }

    /**
     * Replaces any instance of the same effect, while the game merges the two.
     */
    public void addEffect(MobEffectInstance effect) { effects.put(effect.m_19544_(), effect); }
}
