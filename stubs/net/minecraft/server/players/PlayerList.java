// Stand-in for Minecraft 1.19.2's PlayerList (see README: stubs/): who is online, the ban list and the operators; connects,
// removes and respawns players on the server thread.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerList");
    /** Chunks sent around the spawn, in each direction. */
    private static final int VIEW_DISTANCE = 2;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserBanList bans = new UserBanList();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_6302_().equalsIgnoreCase(name)) return player;
        return null;
    }

    public UserBanList m_11295_() { return bans; }
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); }
    public void m_5749_(GameProfile profile) { ops.add(profile.getId()); }
    public void m_5750_(GameProfile profile) { ops.remove(profile.getId()); }

    /** Logs an offline-mode player in at the spawn and sends them the chunks around it; null when banned. */
    public ServerPlayer connect(String name) {
        if (!server.m_18695_()) return server.submit(() -> connect(name)).join();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        if (bans.isBanned(profile)) {
            LOGGER.info("Disconnecting {}: You are banned from this server.", name);
            return null;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        new ServerGamePacketListenerImpl(server, player);
        // Every player joins at (0.5, 64, 0.5) here, unlike the game, which uses the saved
        // position or the level's spawn.
        player.setPos(0.5, 64, 0.5);
        players.add(player);
        server.overworld().addEntity(player);
        LOGGER.info("{} joined the game", name);
        player.onUpdateAbilities();
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) player.trackChunk(new ChunkPos(x, z));
        }
        return player;
    }

    /** Takes a disconnected player out of the game. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        player.m_9236_().removeEntity(player);
        LOGGER.info("{} left the game", player.m_6302_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** Replaces a dead player with a new one on the same connection, as a respawn does. */
    public ServerPlayer respawn(ServerPlayer old) {
        if (!server.m_18695_()) return server.submit(() -> respawn(old)).join();
        ServerPlayer player = new ServerPlayer(server, old.m_9236_(), old.m_36316_());
        player.f_8906_ = old.f_8906_;
        player.f_8906_.f_9743_ = player;
        // Respawns also go to (0.5, 64, 0.5) here, ignoring the bed or respawn point the game
        // would use.
        player.setPos(0.5, 64, 0.5);
        players.set(players.indexOf(old), player);
        old.m_9236_().removeEntity(old);
        player.m_9236_().addEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old));
        return player;
    }
}
