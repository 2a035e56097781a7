// Stand-in for Minecraft 1.19.2's Entity (see README: stubs/): an id, a type, a place, a facing and what it rides.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private final UUID uuid;
    protected final ServerLevel level;
    private volatile double x, y, z;
    private volatile float yRot, xRot;
    private volatile Entity vehicle;

    public Entity(EntityType<?> type, ServerLevel level) { this(type, level, UUID.randomUUID()); }

    protected Entity(EntityType<?> type, ServerLevel level, UUID uuid) {
        this.type = type; this.level = level; this.uuid = uuid;
    }

    public int m_19879_() { return id; }
    public EntityType<?> m_6095_() { return type; }
    public UUID m_20148_() { return uuid; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    public AABB m_20191_() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public Vec3 m_146892_() { return new Vec3(x, y + getEyeHeight(), z); }

    protected double getEyeHeight() { return type.getHeight() * 0.85; }

    /** The unit vector the entity faces, from its yaw and pitch in degrees. */
    public Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    /**
     * Here only the block at the feet counts as water or lava, while the game tests the fluid its
     * box touches, waterlogged blocks included.
     */
    public boolean m_20069_() { return blockAtFeet().m_60734_() == Blocks.f_49990_; }
    public boolean m_20077_() { return blockAtFeet().m_60734_() == Blocks.f_49991_; }

    private BlockState blockAtFeet() {
        return level.m_8055_(new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }
    /**
     * Only records the vehicle, with no checks, and does not add this entity to the vehicle's
     * passengers as the game does.
     */
    public void startRiding(Entity vehicle) { this.vehicle = vehicle; }
}
