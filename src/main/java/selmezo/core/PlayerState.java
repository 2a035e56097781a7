/*
 * Holds one player's movement, flags, health, food and active effects as public volatile fields.
 * snapshot makes a field-by-field copy, so a history can keep per-tick states while the live
 * object keeps changing.
 */
package selmezo.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerState {

    public volatile double x, y, z;
    public volatile double yaw, pitch;
    public volatile double lastX, lastY, lastZ;
    public volatile double dx, dy, dz;
    public volatile boolean onGround;
    public volatile boolean horizontalCollision;
    public volatile boolean isSprinting, isSneaking, isSwimming, isGliding, isFlying;
    public volatile boolean mayFly, instabuild;
    public volatile float health, food, saturation;

    /**
     * A copy-on-write list, so hasEffect can stream it while tick clears and refills it.
     */
    public final List<MobEffectInstance> effects = new CopyOnWriteArrayList<>();

    public volatile BlockPos blockBelow;
    public volatile BlockPos blockAbove;

    public volatile int tickCount;

    /**
     * Numbers and references are copied as they are. effects gets a new list holding the same
     * effect instances, so clearing the live list leaves the snapshot's list intact.
     */
    public PlayerState snapshot() {
        PlayerState s = new PlayerState();
        s.x = x; s.y = y; s.z = z;
        s.yaw = yaw; s.pitch = pitch;
        s.lastX = lastX; s.lastY = lastY; s.lastZ = lastZ;
        s.dx = dx; s.dy = dy; s.dz = dz;
        s.onGround = onGround;
        s.horizontalCollision = horizontalCollision;
        s.isSprinting = isSprinting; s.isSneaking = isSneaking;
        s.isSwimming = isSwimming; s.isGliding = isGliding; s.isFlying = isFlying;
        s.mayFly = mayFly; s.instabuild = instabuild;
        s.health = health; s.food = food; s.saturation = saturation;
        s.effects.addAll(effects);
        s.blockBelow = blockBelow; s.blockAbove = blockAbove;
        s.tickCount = tickCount;
        return s;
    }

    /**
     * Compares the registry key of each effect's type as a string, for example "minecraft:speed".
     * An effect whose type has no registry key never matches.
     */
    public boolean hasEffect(String effectId) {
        return effects.stream().anyMatch(e -> {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
            return key != null && key.toString().equals(effectId);
        });
    }

    public int getEnchantmentLevel(String enchantId) { return 0; }
}
