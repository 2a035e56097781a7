// Stand-in for Minecraft 1.19.2's ServerGamePacketListenerImpl (see README: stubs/): one player's side of the connection.
// A packet handed to a handle method first runs the mixins' HEAD injectors for that method on the
// calling thread; unless one cancelled, a call off the server thread is then queued there and
// starts again (injectors included), as vanilla's ensureRunningOnSameThread does, and on the
// server thread the vanilla part runs, which here only moves the player for a move packet, breaks the block
// a creative player starts digging, and
// records the packet in handled. send() runs its injectors and records the packet as received by
// the client.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.spongepowered.asm.mixin.Mixins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private static final Runnable NOTHING = () -> {};

    private final MinecraftServer server;
    private final Mixins.Applied mixins;
    private volatile boolean connected = true;
    public ServerPlayer f_9743_; // player
    /** Packets the vanilla handlers processed. */
    public final List<Packet<?>> handled = new CopyOnWriteArrayList<>();
    /** Packets sent to this player's client. */
    public final List<Packet<?>> received = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
        player.f_8906_ = this;
        this.mixins = Mixins.apply(this);
    }

    private void handle(String method, Packet<?> packet, Runnable vanilla) {
        if (mixins.inject(method, packet).isCancelled()) return;
        if (!server.m_18695_()) {
            server.execute(() -> handle(method, packet, vanilla));
            return;
        }
        vanilla.run();
        handled.add(packet);
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        handle("handleMovePlayer", packet, () -> {
            // Applies position and rotation as sent; the game first rejects NaN or infinite values
            // and moves that are too fast.
            if (packet.m_179683_()) f_9743_.setPos(packet.m_134129_(0), packet.m_134140_(0), packet.m_134146_(0));
            if (packet.m_179684_()) f_9743_.setRot(packet.m_134131_(0), packet.m_134142_(0));
        });
    }

    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) { handle("handlePlayerCommand", packet, NOTHING); }
    public void handleUseItem(ServerboundUseItemPacket packet) { handle("handleUseItem", packet, NOTHING); }
    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) { handle("handlePlayerAbilities", packet, NOTHING); }
    public void handleContainerClick(ServerboundContainerClickPacket packet) { handle("handleContainerClick", packet, NOTHING); }
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) { handle("handleSetCreativeModeSlot", packet, NOTHING); }
    public void handleInteract(ServerboundInteractPacket packet) { handle("handleInteract", packet, NOTHING); }
    public void handleAnimate(ServerboundSwingPacket packet) { handle("handleAnimate", packet, NOTHING); }
    public void handleContainerClose(ServerboundContainerClosePacket packet) { handle("handleContainerClose", packet, NOTHING); }
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) { handle("handleUseItemOn", packet, NOTHING); }
    /** A creative player's START breaks the block at once, as the game does. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        handle("handlePlayerAction", packet, () -> {
            if (packet.m_134285_() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK && f_9743_.m_150110_().f_35937_) {
                f_9743_.m_9236_().setBlock(packet.m_134281_(), Blocks.f_50016_.m_49966_());
            }
        });
    }
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) { handle("handleSetCarriedItem", packet, NOTHING); }
    public void handleEditBook(ServerboundEditBookPacket packet) { handle("handleEditBook", packet, NOTHING); }
    public void handleRenameItem(ServerboundRenameItemPacket packet) { handle("handleRenameItem", packet, NOTHING); }
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) { handle("handleCustomPayload", packet, NOTHING); }

    /** send(Packet). */
    public void m_9829_(Packet<?> packet) {
        if (!mixins.inject("send", packet).isCancelled()) received.add(packet);
    }

    /** disconnect(Component): tells the client why, then the player leaves on the server thread. */
    public void m_9942_(Component reason) {
        if (!connected) return;
        connected = false;
        m_9829_(new ClientboundDisconnectPacket(reason));
        server.execute(() -> server.m_6846_().remove(f_9743_));
    }
}
