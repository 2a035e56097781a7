// Stand-in for Minecraft 1.19.2's CommandSourceStack (see README: stubs/): who runs a command, the console (no player) or a
// player; replies go to the console's output or to the player's chat.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer m_81377_() { return server; }

    /** hasPermission: the console and operators have level 4, other players level 0. */
    public boolean m_6761_(int level) {
        // Every operator gets level 4 here; Minecraft uses the level set for that operator.
        return (player == null || server.m_6846_().m_11303_(player.m_36316_()) ? 4 : 0) >= level;
    }

    /** sendSuccess. */
    public void m_81354_(Component message, boolean broadcastToAdmins) { send(message); }

    /** sendFailure. */
    public void m_81352_(Component message) { send(message); }

    private void send(Component message) {
        if (player != null) player.m_213846_(message);
        else System.out.println(message.getString().replaceAll("§.", ""));
    }
}
