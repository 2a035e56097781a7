// Stand-in for Minecraft 1.19.2's UserBanListEntry (see README: stubs/).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class UserBanListEntry {
    private final GameProfile user;

    public UserBanListEntry(GameProfile user) { this.user = user; }

    public GameProfile getUser() { return user; }
}
