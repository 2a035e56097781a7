/*
 * Collects, once at construction, every enchantment and mob effect ID from the registry scanner
 * that does not begin with "minecraft:". It then answers, per player, whether any active effect on
 * the player's state has a registry key in that effect set. The enchantment check never consults
 * its set.
 */
package selmezo.simulation;

import selmezo.SelmeZo;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.discovery.RegistryScanner;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class PossibilityMap {
    private final Set<String> movementModifyingEnchants  = new HashSet<>();
    private final Set<String> movementModifyingEffects    = new HashSet<>();

    public PossibilityMap() {
        RegistryScanner scanner = SelmeZo.getInstance().getRegistryScanner();
        for (String ench : scanner.getRegistry("enchantments")) {
            if (!ench.startsWith("minecraft:")) movementModifyingEnchants.add(ench);
        }
        for (String effect : scanner.getRegistry("mob_effects")) {
            if (!effect.startsWith("minecraft:")) movementModifyingEffects.add(effect);
        }
    }

    public boolean hasMovementModifyingEnchant(BeansPlayer player) {
        // Enchantments are not inspected; always reports none
        return false;
    }

    public boolean hasMovementModifyingEffect(BeansPlayer player) {
        PlayerState state = player.getState();
        for (MobEffectInstance effect : state.effects) {
            // An effect that has no registry key yields null and is skipped rather than matched.
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
            if (key != null && movementModifyingEffects.contains(key.toString())) {
                return true;
            }
        }
        return false;
    }
}
