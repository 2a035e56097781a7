package selmezo.network;

import selmezo.core.BeansPlayer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Holds one BeansPlayer per online player, keyed by UUID.
 */
public class BeansPlayerManager {

    private final Map<UUID, BeansPlayer> players = new ConcurrentHashMap<>();

    /**
     * Null when the player has sent or received nothing yet.
     */
    public BeansPlayer get(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * computeIfAbsent creates atomically: two threads asking at once get the same BeansPlayer, and
     * the constructor runs at most once per key.
     */
    public BeansPlayer getOrCreate(ServerPlayer player) {
        return players.computeIfAbsent(player.m_20148_(), id -> new BeansPlayer(player));
    }

    /** Every player held; safe to iterate from any thread. */
    public Collection<BeansPlayer> all() {
        return players.values();
    }

    public BeansPlayer remove(UUID uuid) {
        return players.remove(uuid);
    }
}
