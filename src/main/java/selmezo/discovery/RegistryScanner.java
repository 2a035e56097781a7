/*
 * Collects the ids of six Forge registries into named sets and fingerprints them with SHA-256. It
 * then compares that fingerprint with the hash line of a cache file that an earlier saveCache call
 * wrote, to tell whether registry contents differ from the last boot. Run scan before the getters,
 * counts or saveCache: until then every set is empty and the hash is null.
 */
package selmezo.discovery;

import selmezo.SelmeZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

public class RegistryScanner {

    /**
     * The path is relative, so the file is placed in the process working directory.
     */
    private static final Path CACHE_PATH = Path.of("selmezo-registry-cache.toml");

    private final MinecraftServer server;
    /**
     * Keyed by the labels passed to scanForge, such as "items"; values are id strings like
     * "minecraft:stone".
     */
    private final Map<String, Set<String>> registryContents = new HashMap<>();
    private String computedHash;
    /**
     * Starts true, so a missing, unreadable or mismatched cache counts as a change; only
     * tryLoadCache clears it.
     */
    private boolean changed = true;

    public RegistryScanner(MinecraftServer server) {
        this.server = server;
    }

    public void scan() {
        long start = System.nanoTime();

        // Each extractor walks one registry and keeps the string form of every entry key, skipping
        // null keys; the six blocks differ only in label and element type.
        scanForge("enchantments", ForgeRegistries.ENCHANTMENTS, (IForgeRegistry<Enchantment> reg) -> {
            Set<String> ids = new HashSet<>();
            for (Enchantment e : reg) {
                var key = reg.getKey(e);
                if (key != null) ids.add(key.toString());
            }
            return ids;
        });

        scanForge("mob_effects", ForgeRegistries.MOB_EFFECTS, (IForgeRegistry<MobEffect> reg) -> {
            Set<String> ids = new HashSet<>();
            for (MobEffect e : reg) {
                var key = reg.getKey(e);
                if (key != null) ids.add(key.toString());
            }
            return ids;
        });

        scanForge("blocks", ForgeRegistries.BLOCKS, (IForgeRegistry<Block> reg) -> {
            Set<String> ids = new HashSet<>();
            for (Block b : reg) {
                var key = reg.getKey(b);
                if (key != null) ids.add(key.toString());
            }
            return ids;
        });

        scanForge("items", ForgeRegistries.ITEMS, (IForgeRegistry<Item> reg) -> {
            Set<String> ids = new HashSet<>();
            for (Item i : reg) {
                var key = reg.getKey(i);
                if (key != null) ids.add(key.toString());
            }
            return ids;
        });

        scanForge("potions", ForgeRegistries.POTIONS, (IForgeRegistry<Potion> reg) -> {
            Set<String> ids = new HashSet<>();
            for (Potion p : reg) {
                var key = reg.getKey(p);
                if (key != null) ids.add(key.toString());
            }
            return ids;
        });

        scanForge("entity_types", ForgeRegistries.ENTITY_TYPES, (IForgeRegistry<EntityType<?>> reg) -> {
            Set<String> ids = new HashSet<>();
            for (EntityType<?> e : reg) {
                var key = reg.getKey(e);
                if (key != null) ids.add(key.toString());
            }
            return ids;
        });

        // The hash has to exist before tryLoadCache, which searches the cache text for it.
        computedHash = computeHash();
        tryLoadCache();

        // Guards the substring: the fallback "error" hash is shorter than 12 characters, so it is
        // logged whole.
        var hashPrefix = computedHash.length() >= 12 ? computedHash.substring(0, 12) : computedHash;
        SelmeZo.LOGGER.info("Registry scan: {}ms (hash: {}{})",
                (System.nanoTime() - start) / 1_000_000,
                hashPrefix,
                changed ? " — changed since last boot" : " — cached");
    }

    private <T> void scanForge(String name, IForgeRegistry<T> registry,
                               Function<IForgeRegistry<T>, Set<String>> extractor) {
        registryContents.put(name, extractor.apply(registry));
    }

    private String computeHash() {
        try {
            var md = MessageDigest.getInstance("SHA-256");
            // Sorting registries by name and ids within each makes the digest independent of
            // HashMap and HashSet iteration order, so identical contents give the same hash on
            // every boot.
            for (var entry : registryContents.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                md.update(entry.getKey().getBytes());
                for (String id : entry.getValue().stream().sorted().toList()) {
                    md.update(id.getBytes());
                }
            }
            byte[] digest = md.digest();
            var sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving 64 characters for a SHA-256
            // digest.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    private void tryLoadCache() {
        if (!Files.exists(CACHE_PATH)) return;
        try (var reader = Files.newBufferedReader(CACHE_PATH)) {
            var cached = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) cached.append(line).append('\n');
            // Only the hash line is checked, by plain substring search; the listed ids are never
            // read back, and a read failure leaves changed true.
            if (cached.toString().contains("hash = \"" + computedHash + "\"")) {
                changed = false;
            }
        } catch (IOException ignored) {}
    }

    /**
     * Writes one section per registry with its sorted ids, then the hash line that tryLoadCache
     * searches for on the next boot.
     */
    public void saveCache() {
        try (var writer = Files.newBufferedWriter(CACHE_PATH)) {
            writer.write("# SelmeZo Registry Cache — auto-generated\n\n");
            for (var entry : registryContents.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                writer.write("[" + entry.getKey() + "]\n");
                writer.write("known = [\n");
                for (String id : entry.getValue().stream().sorted().toList()) {
                    writer.write("  \"" + id + "\",\n");
                }
                writer.write("]\n\n");
            }
            writer.write("hash = \"" + computedHash + "\"\n");
        } catch (IOException e) {
            SelmeZo.LOGGER.error("Failed to save registry cache", e);
        }
    }

    public boolean hasChanged() { return changed; }
    public MinecraftServer getServer() { return server; }
    public Set<String> getRegistry(String name) { return registryContents.getOrDefault(name, Set.of()); }

    /**
     * Counts distinct namespaces, the text before the first colon, across all registries except
     * "minecraft"; for example, minecraft:stone, examplemod:ruby and examplemod:gem give 1.
     */
    public int getModCount() {
        return (int) registryContents.values().stream()
                .flatMap(Collection::stream)
                .map(id -> id.split(":")[0])
                .distinct()
                .filter(ns -> !ns.equals("minecraft"))
                .count();
    }
    /**
     * Both return 0 before scan runs, because getRegistry falls back to an empty set.
     */
    public int getItemCount()        { return getRegistry("items").size(); }
    public int getEnchantmentCount() { return getRegistry("enchantments").size(); }
}
