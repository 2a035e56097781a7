/*
 * Checks what SelmeZo drops and keeps for a player. After a logout, the BeansPlayer, the
 * punishment tracker and the payload history are gone, so a player who rejoins starts from zero
 * VL. After a respawn, the same BeansPlayer moves over to the new ServerPlayer with its tick
 * count, history and loaded chunks reset. payloads feeds custom payload packets on one non-brand
 * channel to drive the payloadrate check.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.vl;

import selmezo.core.BeansPlayer;
import selmezo.network.PacketInterceptor;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What SelmeZo keeps per player across logout and respawn. */
class LifecycleTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuiet();
    }

    /**
     * Each packet gets a fresh buffer holding one UTF string, on a channel other than
     * minecraft:brand so that it counts toward payloadrate.
     */
    private static void payloads(ServerPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            player.f_8906_.handleCustomPayload(new ServerboundCustomPayloadPacket(new ResourceLocation("somemod:sync"),
                    new FriendlyByteBuf(Unpooled.buffer()).writeUtf("x")));
        }
    }

    @Test
    void logoutDropsViolationsPacketStateAndPayloadHistory() {
        ServerPlayer player = TestServer.join("Leaver");
        int before = onServer(() -> {
            // Eleven payloads in one block push payloadrate to 2, the same eleventh-payload
            // threshold that ProtocolChecksTest shows.
            payloads(player, 11);
            return vl(player, "payloadrate");
        });
        assertEquals(2, before);
        // Ten more arrive just before the disconnect. If the history survived, the single payload
        // sent after rejoining would be an eleventh and raise VL.
        TestServer.run(() -> payloads(player, 10));
        TestServer.run(() -> player.f_8906_.m_9942_(Component.m_237113_("bye")));
        // The lookups below run only after one more empty TestServer.run following the disconnect.
        TestServer.run(() -> {});
        assertNull(PacketInterceptor.getBeansPlayer(player));
        assertNull(SelmeZo.getInstance().getPunishmentManager().getTracker(player.m_20148_()));

        ServerPlayer back = TestServer.join("Leaver");
        assertEquals(0, onServer(() -> {
            payloads(back, 1);
            return vl(back, "payloadrate");
        }), "the ten payloads before the logout no longer count");
    }

    @Test
    void respawnResetsTheStateAndFollowsTheNewPlayer() {
        ServerPlayer player = TestServer.join("Respawner");
        // Steps of 0.2 from the spawn at (0.5, 64, 0.5), after the join and after the respawn.
        assertEquals(0, onServer(() -> {
            TestServer.move(player, 0.5, 64, 0.7, true);
            TestServer.move(player, 0.5, 64, 0.9, true);
            return TestServer.totalVl(player);
        }));
        BeansPlayer bp = PacketInterceptor.getBeansPlayer(player);
        // After the two moves near the spawn, 25 chunks are loaded; the respawn must bring this
        // count back to 0.
        assertEquals(25, bp.getCompensatedWorld().getLoadedChunkCount());

        ServerPlayer respawned = TestServer.server.m_6846_().respawn(player);
        // Identity, not equality, is asserted: the interceptor must return the very same
        // BeansPlayer for the respawned ServerPlayer, and that object must point back to it.
        assertSame(bp, PacketInterceptor.getBeansPlayer(respawned));
        assertSame(respawned, bp.getServerPlayer());
        assertEquals(0, bp.getState().tickCount);
        assertEquals(0, bp.getHistory().size());
        assertEquals(0, bp.getCompensatedWorld().getLoadedChunkCount());
        assertNotNull(TestServer.server.m_6846_().m_11255_("Respawner"));
        assertEquals(0, onServer(() -> {
            TestServer.move(respawned, 0.7, 64, 0.5, true);
            return TestServer.totalVl(respawned);
        }));
    }
}
