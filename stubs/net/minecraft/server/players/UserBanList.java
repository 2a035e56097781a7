// Stand-in for Minecraft 1.19.2's UserBanList (see README: stubs/): banned profiles, kept in memory.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new ConcurrentHashMap<>();

    public void m_11381_(UserBanListEntry entry) { entries.put(entry.getUser().getId(), entry); }

    /**
     * Bans never lapse here, while the game drops an expired one.
     */
    public boolean isBanned(GameProfile profile) { return entries.containsKey(profile.getId()); }
}
