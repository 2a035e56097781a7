// Stand-in for Minecraft 1.19.2's EntityType (see README: stubs/): the entity types SelmeZo names, with their box sizes,
// registered in ForgeRegistries.ENTITY_TYPES.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T> {
    private static final ResourceLocation REGISTRY = new ResourceLocation("entity_type");

    public static final EntityType<?> f_20532_ = register("player", 0.6f, 1.8f);
    public static final EntityType<?> f_20501_ = register("zombie", 0.6f, 1.95f);
    public static final EntityType<?> f_20552_ = register("boat", 1.375f, 0.5625f);
    public static final EntityType<?> f_217016_ = register("chest_boat", 1.375f, 0.5625f);
    public static final EntityType<?> f_20469_ = register("minecart", 0.98f, 0.7f);
    public static final EntityType<?> f_20470_ = register("chest_minecart", 0.98f, 0.7f);
    public static final EntityType<?> f_20472_ = register("command_block_minecart", 0.98f, 0.7f);
    public static final EntityType<?> f_20473_ = register("furnace_minecart", 0.98f, 0.7f);
    public static final EntityType<?> f_20475_ = register("hopper_minecart", 0.98f, 0.7f);
    public static final EntityType<?> f_20457_ = register("horse", 1.3964844f, 1.6f);
    public static final EntityType<?> f_20525_ = register("skeleton_horse", 1.3964844f, 1.6f);
    public static final EntityType<?> f_20502_ = register("zombie_horse", 1.3964844f, 1.6f);
    public static final EntityType<?> f_20560_ = register("donkey", 1.3964844f, 1.5f);
    public static final EntityType<?> f_20503_ = register("mule", 1.3964844f, 1.6f);
    public static final EntityType<?> f_20510_ = register("pig", 0.9f, 0.9f);
    public static final EntityType<?> f_20482_ = register("strider", 0.9f, 1.7f);

    private final float width;
    private final float height;
    private ResourceKey<EntityType<?>> key;

    public EntityType(float width, float height) { this.width = width; this.height = height; }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    /**
     * Builds a new holder on each call around the key, which stays null until register runs; the
     * game returns the one holder made with the type.
     */
    public Holder.Reference<EntityType<?>> m_204041_() { return new Holder.Reference<>(key); }

    /** Registers type under id, as the game or a mod would. */
    public static EntityType<?> register(ResourceLocation id, EntityType<?> type) {
        type.key = new ResourceKey<>(REGISTRY, id);
        return ForgeRegistries.ENTITY_TYPES.register(id, type);
    }

    private static EntityType<?> register(String id, float width, float height) {
        return register(new ResourceLocation(id), new EntityType<>(width, height));
    }
}
