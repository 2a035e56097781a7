/*
 * Mirrors what one player's client sees and sends so that anti-cheat checks can compare the two.
 * onInboundPacket updates the player's PlayerState from movement, command, ability and item
 * packets, logs content that DataValidator rejects, then hands the packet to every check.
 * onOutboundPacket feeds the server's own messages into the same state: granted abilities and
 * velocity, tracked entities, a CompensatedWorld copy of the blocks and chunks sent, and container
 * open and close events. Both hooks reach per-player data through one static BeansPlayerManager,
 * so each player's BeansPlayer and its state are shared across every hook call.
 */
package selmezo.network;

import selmezo.SelmeZo;
import selmezo.antixray.AntiXraySubscriber;
import selmezo.checks.inventory.ContainerCheck;
import selmezo.checks.movement.VelocityCheck;
import selmezo.core.BeansPlayer;
import selmezo.core.PlayerState;
import selmezo.simulation.CompensatedWorld;
import selmezo.validation.DataValidator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Packet-level hook — reads player position, container state, abilities,
 * rotation, and updates the compensated world from outbound block/chunk packets.
 */
public class PacketInterceptor {

    /**
     * Static, so every PacketInterceptor instance and the static getters read and write the same
     * per-player map.
     */
    private static final BeansPlayerManager playerManager = new BeansPlayerManager();

    public static BeansPlayerManager getPlayerManager() {
        return playerManager;
    }

    /**
     * Unlike the packet hooks, this looks up with get instead of getOrCreate, keyed by the value
     * from m_20148_.
     */
    public static BeansPlayer getBeansPlayer(ServerPlayer player) {
        return playerManager.get(player.m_20148_());
    }

    public void onInboundPacket(ServerPlayer player, Packet<?> packet) {
        MinecraftServer server = player.m_20194_();
        // Packets are ignored unless the server exists and m_18695_ reports true; in that case no
        // BeansPlayer is created and no check runs.
        if (server == null || !server.m_18695_()) return;
        BeansPlayer bp = playerManager.getOrCreate(player);
        PlayerState state = bp.getState();
        // Saving the previous position before dispatch lets handleMove compute deltas; since x/y/z
        // change only in handleMove, a packet without a position leaves last equal to current.
        state.lastX = state.x; state.lastY = state.y; state.lastZ = state.z;

        if (packet instanceof ServerboundMovePlayerPacket move) {
            handleMove(bp, move);
        } else if (packet instanceof ServerboundPlayerCommandPacket cmd) {
            handleCommand(bp, cmd);
        } else if (packet instanceof ServerboundUseItemPacket) {
            handleUseItem(bp, player);
        } else if (packet instanceof ServerboundPlayerAbilitiesPacket abilities) {
            bp.getState().isFlying = abilities.m_134264_();
        } else if (packet instanceof ServerboundContainerClickPacket click) {
            handleContainerClick(bp, click);
            ItemStack carried = click.m_179581_();
            // Validation here only logs; the packet still goes on to the checks below.
            if (!carried.m_41619_() && !DataValidator.getInstance().validateItemStack(carried, player)) {
                SelmeZo.LOGGER.warn("{} attempted to use invalid item in container", player.m_7755_().getString());
            }
        } else if (packet instanceof ServerboundSetCreativeModeSlotPacket creative) {
            ItemStack item = creative.m_134564_();
            if (!item.m_41619_() && !DataValidator.getInstance().validateItemStack(item, player)) {
                SelmeZo.LOGGER.warn("{} attempted to spawn invalid item in creative", player.m_7755_().getString());
            }
        } else if (packet instanceof ServerboundEditBookPacket book) {
            List<String> pages = book.m_182755_();
            // A null page list is skipped; otherwise the loop stops at the first rejected page, so
            // one packet logs at most one warning.
            if (pages != null) {
                for (String page : pages) {
                    if (!DataValidator.getInstance().validateBookEdit(page)) {
                    SelmeZo.LOGGER.warn("{} attempted to write invalid book text", player.m_7755_().getString());
                        break;
                    }
                }
            }
        } else if (packet instanceof ServerboundRenameItemPacket rename) {
            if (!DataValidator.getInstance().validateAnvilName(rename.m_134403_())) {
                SelmeZo.LOGGER.warn("{} attempted to set invalid anvil name", player.m_7755_().getString());
            }
        } else if (packet instanceof ServerboundSwingPacket) {
            // Swing packets need no handling here
        } else if (packet instanceof ServerboundCustomPayloadPacket custom) {
            // Detect client brand via minecraft:brand channel
            ResourceLocation id = custom.m_179589_();
            if (id.equals(new ResourceLocation("minecraft:brand"))) {
                try {
                    FriendlyByteBuf buf = custom.m_179590_();
                    // The brand string is read with a 64-character cap; any read failure is
                    // swallowed and the previous brand is kept.
                    String brand = buf.m_130136_(64);
                    bp.setClientBrand(brand);
                } catch (Exception ignored) {}
            }
        }
        // Runs for every inbound packet that passes the server guard, including types not handled
        // above, and only after the state has been updated.
        SelmeZo.getInstance().getCheckManager().runAll(bp, packet);
    }

    public void onOutboundPacket(ServerPlayer player, Packet<?> packet) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !server.m_18695_()) return;
        BeansPlayer bp = playerManager.getOrCreate(player);
        PlayerState state = bp.getState();
        CompensatedWorld world = bp.getCompensatedWorld();

        // mayFly/instabuild are derived from ClientboundPlayerAbilitiesPacket
        if (packet instanceof ClientboundPlayerAbilitiesPacket abilitiesPacket) {
            // mayFly is true if either ability flag is set, while instabuild follows only the
            // first flag.
            state.mayFly = abilitiesPacket.m_132679_() || abilitiesPacket.m_132677_();
            state.instabuild = abilitiesPacket.m_132679_();
        } else if (packet instanceof ClientboundUpdateMobEffectPacket) {
            // Effects are copied from the player's live collection rather than decoded from the
            // packet, whatever the packet's contents.
            player.m_21220_().forEach(e -> state.effects.add(e));
        } else if (packet instanceof ClientboundSetEntityMotionPacket motionPacket) {
            // Raw motion values are scaled by 1/8000, so a raw 4000 becomes 0.5 and a raw -8000
            // becomes -1.0 blocks per tick.
            double vx = motionPacket.m_133195_() / 8000.0;
            double vy = motionPacket.m_133196_() / 8000.0;
            double vz = motionPacket.m_133197_() / 8000.0;

            // The packet's entity id is compared with the player's own id to tell self-velocity
            // from another entity's.
            if (motionPacket.m_133192_() == player.m_19879_()) {
                // Server changed OUR velocity
                state.dx = vx;
                state.dy = vy;
                state.dz = vz;

                // Notify VelocityCheck that a velocity packet was sent
                VelocityCheck vc = SelmeZo.getInstance().getCheckManager()
                        .getCheck(VelocityCheck.class);
                if (vc != null) {
                    // VelocityCheck is told the expected velocity keyed by the player's m_20148_
                    // value so it can match the client's later response.
                    vc.expectVelocity(player.m_20148_(), vx, vy, vz);
                }
            } else {
                // Server changed another entity's velocity
                double[] tracked = bp.getEntityCurrentPosition(motionPacket.m_133192_());
                // Only entities already tracked get new velocity; their current position is kept
                // and only the velocity is replaced.
                if (tracked != null) {
                    bp.trackEntity(
                            motionPacket.m_133192_(),
                            tracked[0], tracked[1], tracked[2],
                            vx, vy, vz);
                }
            }
        } else if (packet instanceof ClientboundAddEntityPacket addPacket) {
            // Track new nearby entity
            bp.trackEntity(addPacket.m_131496_(),
                    addPacket.m_131500_(), addPacket.m_131501_(), addPacket.m_131502_(),
                    0, 0, 0);
        } else if (packet instanceof ClientboundRemoveEntitiesPacket removePacket) {
            // Untrack despawned entities
            for (int id : removePacket.m_182730_()) {
                // Each id in the removal packet is untracked individually.
                bp.untrackEntity(id);
            }
        } else if (packet instanceof ClientboundLevelChunkWithLightPacket chunkPacket) {
            int cx = chunkPacket.m_195717_();
            int cz = chunkPacket.m_195718_();
            // The chunk is fetched from the server's level rather than decoded from the packet; if
            // none is returned, neither the compensated world nor anti-xray is updated.
            LevelChunk chunk = player.m_9236_().m_6325_(cx, cz);
            if (chunk != null) {
                world.loadChunk(cx, cz, chunk);
                AntiXraySubscriber ax = SelmeZo.getInstance().getAntiXray();
                if (ax != null) ax.onChunkSent(player, cx, cz);
            }
        } else if (packet instanceof ClientboundBlockUpdatePacket blockPacket) {
            BlockPos pos = blockPacket.m_131749_();
            // A single block change overwrites that position in the compensated world with the
            // packet's state.
            world.setBlock(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), blockPacket.m_131746_());
        } else if (packet instanceof ClientboundSectionBlocksUpdatePacket sectionPacket) {
            // Multi-block updates are applied one position at a time through the same setBlock
            // path as single updates.
            sectionPacket.m_132992_((blockPos, blockState) ->
                    world.setBlock(blockPos.m_123341_(), blockPos.m_123342_(),
                            blockPos.m_123343_(), blockState));
        } else if (packet instanceof ClientboundForgetLevelChunkPacket forgetPacket) {
            // Dropping the chunk keeps the compensated world limited to what the client still has
            // loaded.
            world.unloadChunk(forgetPacket.m_132149_(), forgetPacket.m_132152_());
        } else if (packet instanceof ClientboundOpenScreenPacket screenPacket) {
            // Server opened a container — sync to ContainerCheck
            ContainerCheck cc = SelmeZo.getInstance().getCheckManager()
                    .getCheck(ContainerCheck.class);
            if (cc != null) {
                // The packet's container value is recorded against the player's m_20148_ key so
                // ContainerCheck can judge later clicks.
                cc.trackContainerOpen(player.m_20148_(), screenPacket.m_132625_());
            }
        } else if (packet instanceof ClientboundContainerClosePacket) {
            // Server closed the container — clear tracking
            ContainerCheck cc = SelmeZo.getInstance().getCheckManager()
                    .getCheck(ContainerCheck.class);
            if (cc != null) {
                cc.trackContainerClose(player.m_20148_());
            }
        } else if (packet instanceof ClientboundMoveEntityPacket moveEntityPacket) {
            // Track relative movement
            handleEntityMove(bp, moveEntityPacket, player);
        } else if (packet instanceof ClientboundTeleportEntityPacket teleportPacket) {
            // Handle entity teleport
            bp.updateEntityPosition(
                    teleportPacket.m_133545_(),
                    teleportPacket.m_133548_(),
                    teleportPacket.m_133549_(),
                    teleportPacket.m_133550_());
        }
    }

    /**
     * Ends with tick, so per-tick logic runs once per movement packet, after position, rotation,
     * ground and velocity are set.
     */
    private void handleMove(BeansPlayer bp, ServerboundMovePlayerPacket move) {
        PlayerState s = bp.getState();
        // Position fields change only when m_179683_ is true; each getter is passed the current
        // value.
        if (move.m_179683_()) {
            s.x = move.m_134129_(s.x);
            s.y = move.m_134140_(s.y);
            s.z = move.m_134146_(s.z);
        }
        if (move.m_179684_()) {
            // Rotation is read as float and stored back, so the same gating applies: without
            // m_179684_ the old yaw and pitch stay.
            s.yaw = move.m_134131_((float) s.yaw);
            s.pitch = move.m_134142_((float) s.pitch);
        }
        // isGliding is set only by START_FALL_FLYING and cleared here on ground contact.
        s.onGround = move.m_134139_();
        // Gliding ends when the player touches the ground.
        if (s.onGround) s.isGliding = false;
        // Velocity is the change since the previous inbound packet, e.g. lastX 10.0 and new x 10.3
        // give dx 0.3; a rotation-only packet gives zero.
        s.dx = s.x - s.lastX;
        s.dy = s.y - s.lastY;
        s.dz = s.z - s.lastZ;
        bp.tick();
    }

    private void handleCommand(BeansPlayer bp, ServerboundPlayerCommandPacket cmd) {
        // Actions not listed leave the state unchanged; there is no case that clears gliding.
        switch (cmd.m_134320_()) {
            case PRESS_SHIFT_KEY -> bp.getState().isSneaking = true;
            case RELEASE_SHIFT_KEY -> bp.getState().isSneaking = false;
            case START_SPRINTING -> bp.getState().isSprinting = true;
            case STOP_SPRINTING -> bp.getState().isSprinting = false;
            case START_FALL_FLYING -> bp.getState().isGliding = true;
        }
    }

    private void handleContainerClick(BeansPlayer bp, ServerboundContainerClickPacket click) {
        // Only the latest clicked container id is kept, overwriting any earlier one.
        bp.getLastContainerId().set(click.m_133959_());
    }

    private void handleEntityMove(BeansPlayer bp, ClientboundMoveEntityPacket moveEntityPacket, ServerPlayer player) {
        Entity entity = moveEntityPacket.m_132519_(player.m_9236_());
        // Entities that cannot be resolved in the player's level, and the player's own entity, are
        // ignored.
        if (entity == null || entity.m_19879_() == player.m_19879_()) return;

        short xa = moveEntityPacket.m_178997_();
        short ya = moveEntityPacket.m_178998_();
        short za = moveEntityPacket.m_178999_();

        // All-zero deltas are skipped, so applyEntityDelta is called only when the entity actually
        // moved.
        if (xa != 0 || ya != 0 || za != 0) {
            bp.applyEntityDelta(entity.m_19879_(), xa, ya, za);
        }
    }

    private void handleUseItem(BeansPlayer bp, ServerPlayer player) {
        // Item use matters here only while gliding; otherwise nothing is recorded.
        if (!bp.getState().isGliding) return;
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        // Using the boost item in either hand while gliding records a boost
        if (mainHand.m_150930_(Items.f_42688_) || offHand.m_150930_(Items.f_42688_)) {
            // System.nanoTime is monotonic, so the stored value is only meaningful for
            // elapsed-time comparisons against other nanoTime readings.
            bp.setLastFireworkBoost(System.nanoTime());
        }
    }
}
