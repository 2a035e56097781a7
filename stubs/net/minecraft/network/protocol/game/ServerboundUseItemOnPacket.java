// Stand-in for Minecraft 1.19.2's ServerboundUseItemOnPacket (see README: stubs/).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final BlockHitResult hitResult;

    /**
     * Game's packet also carries hand and sequence.
     */
    public ServerboundUseItemOnPacket(BlockHitResult hitResult) { this.hitResult = hitResult; }

    public BlockHitResult m_134706_() { return hitResult; }
}
