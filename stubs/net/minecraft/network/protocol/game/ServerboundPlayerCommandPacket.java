// Stand-in for Minecraft 1.19.2's ServerboundPlayerCommandPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    public enum Action {
        PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, STOP_SLEEPING, START_SPRINTING, STOP_SPRINTING,
        START_RIDING_JUMP, STOP_RIDING_JUMP, OPEN_INVENTORY, START_FALL_FLYING
    }

    private final Action action;

    /**
     * The game's packet also holds entity id and data.
     */
    public ServerboundPlayerCommandPacket(Action action) { this.action = action; }

    public Action m_134320_() { return action; }
}
