// Stand-in for Minecraft 1.19.2's ServerPlayer (see README: stubs/): a connected player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final Set<ChunkPos> sentChunks = ConcurrentHashMap.newKeySet();
    public ServerGamePacketListenerImpl f_8906_; // connection
    public volatile int f_8943_; // latency in ms
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer m_20194_() { return server; }
    public ServerLevel m_9236_() { return level; }
    /**
     * Always the loopback address here; the game gives the address of the player's connection.
     */
    public String m_9239_() { return "127.0.0.1"; }

    /** A system chat line, sent to this player's client. */
    public void m_213846_(Component message) { f_8906_.m_9829_(new ClientboundSystemChatPacket(message)); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this); }

    public void setGameMode(GameType gameType) {
        // Returns nothing and sends only the abilities packet; the game's setGameMode returns
        // false for an unchanged mode and also sends the client a game-mode change event.
        f_8941_.setGameModeForPlayer(gameType);
        gameType.updatePlayerAbilities(abilities);
        onUpdateAbilities();
    }

    /** Tells the client what it may do now. */
    public void onUpdateAbilities() { f_8906_.m_9829_(new ClientboundPlayerAbilitiesPacket(abilities)); }

    @Override
    public void addEffect(MobEffectInstance effect) {
        super.addEffect(effect);
        f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(m_19879_(), effect));
    }

    /** Sends the chunk at pos to this player. */
    public void trackChunk(ChunkPos pos) {
        sentChunks.add(pos);
        f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(level.m_6325_(pos.f_45578_, pos.f_45579_)));
    }

    /** Tells this player's client to drop the chunk at pos. */
    public void untrackChunk(ChunkPos pos) {
        if (sentChunks.remove(pos)) f_8906_.m_9829_(new ClientboundForgetLevelChunkPacket(pos.f_45578_, pos.f_45579_));
    }

    public boolean isTracking(ChunkPos pos) { return sentChunks.contains(pos); }
}
