// Stand-in for Minecraft 1.19.2's ServerPlayerGameMode (see README: stubs/).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private volatile GameType gameType = GameType.SURVIVAL;

    public GameType m_9290_() { return gameType; }

    void setGameModeForPlayer(GameType gameType) { this.gameType = gameType; }
}
