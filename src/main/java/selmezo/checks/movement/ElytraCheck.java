/*
 * Scores a player only while the player state says gliding, whatever packet triggered the call.
 * The chest test comes first: if it fails, the check flags 20 and ends. Otherwise it runs two
 * independent tests that can both flag on one packet. Horizontal speed from the state deltas above
 * 2.5 flags 10. An upward dy above 0.5 flags 5 unless BeansPlayer recorded a firework boost less
 * than 500 ms ago by System.nanoTime.
 */
package selmezo.checks.movement;

import selmezo.checks.Check;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Validates elytra flight: speed limits, fireworks, and equipment.
 */
public class ElytraCheck extends Check {

    private static final double MAX_ELYTRA_SPEED = 2.5; // blocks/tick
    private static final double FIREWORK_BOOST_SPEED = 2.0;
    private static final long FIREWORK_WINDOW_NANOS = 500_000_000L; // 500ms

    public ElytraCheck() {
        super("elytra");
    }

    @Override
    public void check(BeansPlayer player, Object packet) {
        PlayerState state = player.getState();
        if (!state.isGliding) return;

        ServerPlayer sp = player.getServerPlayer();
        if (sp == null) return;

        // Verify player has elytra equipped
        if (!hasElytra(sp)) {
            flag(player, 20);
            return;
        }

        // Example: dx 2.0 and dz 2.0 give about 2.83, which is over 2.5 and flags 10; the rise
        // test below still runs afterwards.
        double horizontal = Math.sqrt(state.dx * state.dx + state.dz * state.dz);

        if (horizontal > MAX_ELYTRA_SPEED) {
            flag(player, 10);
        }

        // Fireworks check: rising while gliding without a recent firework boost
        if (state.dy > 0.5 && !wasRecentlyFireworkBoosted(player)) {
            flag(player, 5);
        }
    }

    private boolean hasElytra(ServerPlayer sp) {
        // The chest item is tested for Items.f_42741_ first, so that item passes whatever its
        // namespace.
        ItemStack chest = sp.m_150109_().f_35975_.get(2); // ARMOR_CHEST
        if (chest != null && !chest.m_41619_()) {
            if (chest.m_150930_(Items.f_42741_)) return true;
            // Any non-vanilla chest item is accepted as a possible modded elytra
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(chest.m_41720_());
            // A missing registry key counts as no elytra; any key outside the "minecraft"
            // namespace passes.
            return key != null && !key.m_135827_().equals("minecraft");
        }
        return false;
    }

    private boolean wasRecentlyFireworkBoosted(BeansPlayer player) {
        long lastBoost = player.getLastFireworkBoost();
        // A stored value of 0 or less counts as never boosted; only the difference of two nanoTime
        // readings is used, since nanoTime has no fixed origin.
        return lastBoost > 0 && (System.nanoTime() - lastBoost) < FIREWORK_WINDOW_NANOS;
    }

}
