// Stand-in for Forge's registry (see README: stubs/): ids and values both ways.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new ConcurrentHashMap<>();
    private final Map<V, ResourceLocation> keys = new ConcurrentHashMap<>();
    private final ResourceLocation defaultKey;

    public ForgeRegistry(String defaultKey) {
        this.defaultKey = defaultKey != null ? new ResourceLocation(defaultKey) : null;
    }

    /**
     * Forge answers a defaulted registry's default key for an unregistered value; this stub gives
     * null.
     */
    @Override public ResourceLocation getKey(V value) { return keys.get(value); }

    @Override
    public V getValue(ResourceLocation key) {
        V value = byKey.get(key);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    @Override public boolean containsValue(V value) { return keys.containsKey(value); }

    @Override
    public V register(ResourceLocation key, V value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    @Override public Iterator<V> iterator() { return byKey.values().iterator(); }
}
