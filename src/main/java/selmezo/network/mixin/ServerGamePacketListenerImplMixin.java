/*
 * Hooks the server's per-player game packet handler so every listed inbound packet, and every
 * outbound one through send, is handed to a PacketInterceptor along with the player. Most hooks
 * only report the packet. For container clicks, creative slots, interactions, item use on blocks,
 * player actions and custom payloads, the hook runs only on the server thread; after reporting the
 * packet it asks the reach check and the check manager, in a fixed order, whether to cancel. The
 * first check that answers yes stops the vanilla handler. Cancelled block placements and breaks
 * then send the client the server's view of the affected blocks.
 */
package selmezo.network.mixin;

import selmezo.SelmeZo;
import selmezo.checks.combat.AutoBlockCheck;
import selmezo.checks.combat.HitBoxCheck;
import selmezo.checks.combat.ReachCheck;
import selmezo.checks.inventory.ContainerCheck;
import selmezo.checks.inventory.CreativeMatchCheck;
import selmezo.checks.protocol.PacketOrderCheck;
import selmezo.checks.protocol.PayloadRateCheck;
import selmezo.checks.world.FastBreakCheck;
import selmezo.checks.world.FastPlaceCheck;
import selmezo.checks.world.NukerCheck;
import selmezo.checks.world.ScaffoldCheck;
import selmezo.network.PacketInterceptor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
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
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {

    @Shadow public ServerPlayer f_9743_; // SRG name for 'player'

    /**
     * Each listener instance gets its own interceptor, so any state the interceptor keeps belongs
     * to this one connection.
     */
    private final PacketInterceptor interceptor = new PacketInterceptor();

    /**
     * Reads the block state the server currently holds at pos and sends it to this player,
     * followed by a block destruction packet for the same position, so the client drops whatever
     * it predicted for that block.
     */
    private void resyncBlock(BlockPos pos) {
        BlockState state = f_9743_.m_9236_().m_8055_(pos);
        f_9743_.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(pos, state));
        f_9743_.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(-1, pos, -1));
    }

    /**
     * A cancelled placement resyncs the clicked block and the one beyond its clicked face, where
     * the client may already have placed its own block.
     */
    private void resyncPlacement(BlockHitResult hit) {
        resyncBlock(hit.m_82425_());
        resyncBlock(hit.m_82425_().m_121945_(hit.m_82434_()));
    }

    /**
     * Vanilla runs a HEAD hook first on the network thread, before it hands the packet to the
     * server thread, where the hook runs again. Only the server thread's run checks the packet.
     */
    private boolean offServerThread() {
        MinecraftServer server = f_9743_.m_20194_();
        // A missing server also counts as off the server thread, so no check runs and nothing is
        // cancelled.
        return server == null || !server.m_18695_();
    }

    // === Inbound packet hooks ===

    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void onHandleMovePlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handlePlayerCommand", at = @At("HEAD"))
    private void onHandlePlayerCommand(ServerboundPlayerCommandPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleUseItem", at = @At("HEAD"))
    private void onHandleUseItem(ServerboundUseItemPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handlePlayerAbilities", at = @At("HEAD"))
    private void onHandlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void onHandleContainerClick(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        // The check runs once per packet, on the server thread; an early network-thread pass
        // returns here without calling the interceptor.
        if (offServerThread()) return;
        interceptor.onInboundPacket(f_9743_, packet);
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(ContainerCheck.class)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void onHandleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        if (offServerThread()) return;
        interceptor.onInboundPacket(f_9743_, packet);
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(CreativeMatchCheck.class)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void onHandleInteract(ServerboundInteractPacket packet, CallbackInfo ci) {
        if (offServerThread()) return;
        interceptor.onInboundPacket(f_9743_, packet);
        // Reach is validated directly rather than through consumeCancel, and it goes first, so an
        // out-of-reach interaction is cancelled before AutoBlock or HitBox are asked.
        ReachCheck.Result r = ReachCheck.validate(f_9743_, packet);
        if (r == ReachCheck.Result.CANCEL) {
            ci.cancel();
            return;
        }
        // Each return after a cancel means that later checks' consumeCancel is not called for this
        // packet.
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(AutoBlockCheck.class)) {
            ci.cancel();
            return;
        }
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(HitBoxCheck.class)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleAnimate", at = @At("HEAD"))
    private void onHandleAnimate(ServerboundSwingPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleContainerClose", at = @At("HEAD"))
    private void onHandleContainerClose(ServerboundContainerClosePacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void onHandleUseItemOn(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        if (offServerThread()) return;
        interceptor.onInboundPacket(f_9743_, packet);
        // Each cancelled placement is followed by a resync, because the client may already have
        // placed the block locally.
        ReachCheck.Result r = ReachCheck.validate(f_9743_, packet);
        if (r == ReachCheck.Result.CANCEL) {
            ci.cancel();
            // Resyncs use the packet's hit result, so both the clicked block and its neighbour
            // across the clicked face are refreshed.
            resyncPlacement(packet.m_134706_());
            return;
        }
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(ScaffoldCheck.class)) {
            ci.cancel();
            resyncPlacement(packet.m_134706_());
            return;
        }
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(FastPlaceCheck.class)) {
            ci.cancel();
            resyncPlacement(packet.m_134706_());
        }
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void onHandlePlayerAction(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        if (offServerThread()) return;
        interceptor.onInboundPacket(f_9743_, packet);
        boolean cancelled = false;
        BlockPos targetPos = packet.m_134281_();

        // Reach is only checked when a block break starts; other actions on the same position skip
        // it.
        if (packet.m_134285_() == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            ReachCheck.Result r = ReachCheck.validate(f_9743_, packet);
            if (r == ReachCheck.Result.CANCEL) {
                ci.cancel();
                // Only the target block is resynced here, and the early return means Nuker,
                // FastBreak and PacketOrder are not asked for this packet.
                resyncBlock(packet.m_134281_());
                return;
            }
        }

        if (SelmeZo.getInstance().getCheckManager().consumeCancel(NukerCheck.class)) {
            ci.cancel();
            cancelled = true;
        }
        // The cancelled flag stops the chain at the first check that cancels, so at most one
        // consumeCancel call returns true per packet.
        if (!cancelled && SelmeZo.getInstance().getCheckManager().consumeCancel(FastBreakCheck.class)) {
            ci.cancel();
            cancelled = true;
        }
        if (!cancelled && SelmeZo.getInstance().getCheckManager().consumeCancel(PacketOrderCheck.class)) {
            ci.cancel();
            cancelled = true;
        }
        // One resync covers whichever of the three checks cancelled, and is skipped when the
        // packet carries no position.
        if (cancelled && targetPos != null) {
            resyncBlock(targetPos);
        }
    }

    @Inject(method = "handleSetCarriedItem", at = @At("HEAD"))
    private void onHandleSetCarriedItem(ServerboundSetCarriedItemPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleEditBook", at = @At("HEAD"))
    private void onHandleEditBook(ServerboundEditBookPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleRenameItem", at = @At("HEAD"))
    private void onHandleRenameItem(ServerboundRenameItemPacket packet, CallbackInfo ci) {
        interceptor.onInboundPacket(f_9743_, packet);
    }

    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void onHandleCustomPayload(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        if (offServerThread()) return;
        interceptor.onInboundPacket(f_9743_, packet);
        if (SelmeZo.getInstance().getCheckManager().consumeCancel(PayloadRateCheck.class)) {
            ci.cancel();
        }
    }

    // === Outbound packet hook ===

    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"))
    private void onSendPacket(Packet<?> packet, CallbackInfo ci) {
        interceptor.onOutboundPacket(f_9743_, packet);
    }
}
