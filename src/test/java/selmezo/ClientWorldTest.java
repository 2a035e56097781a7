/*
 * Drives the compensated world through real joins and moves. Anti-xray sends hidden blocks as
 * fakes from a pool of stone-like blocks, and later reveals them when looked at. The per-player
 * world must answer each fake, then the real block. The phase and water-walking checks read that
 * world, and the debug command reports how many chunks it holds.
 */
package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.move;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.run;
import static selmezo.TestServer.vl;

import selmezo.network.PacketInterceptor;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The blocks each client was sent: anti-xray's fakes and reveals, and the checks that read them. */
class ClientWorldTest {

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuietWithoutTimer();
    }

    /**
     * Default state of the block registered under id; an id with no namespace resolves under
     * minecraft.
     */
    private static BlockState block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id)).m_49966_();
    }

    /**
     * Every block update the player's connection recorded for pos, in the order held in received,
     * so the last entry is read as the newest state.
     */
    private static List<ClientboundBlockUpdatePacket> updatesAt(ServerPlayer player, BlockPos pos) {
        return player.f_8906_.received.stream()
                .filter(p -> p instanceof ClientboundBlockUpdatePacket u && u.m_131749_().equals(pos))
                .map(p -> (ClientboundBlockUpdatePacket) p).toList();
    }

    @Test
    void hiddenBlocksAreSentFakeAndRevealedWhenLookedAt() throws Exception {
        // Raw iron is hidden as well as ore, while plain stone at the same depth is the control
        // that must be sent unchanged.
        BlockPos ore = new BlockPos(3, 30, 3), rawIron = new BlockPos(4, 30, 3), stone = new BlockPos(5, 30, 3);
        BlockPos looked = new BlockPos(16, 41, 0), wall = new BlockPos(11, 41, 0), deeper = new BlockPos(20, 41, 0);
        run(() -> {
            TestServer.server.overworld().setBlock(wall, block("diamond_ore"));
            TestServer.server.overworld().setBlock(ore, block("diamond_ore"));
            TestServer.server.overworld().setBlock(rawIron, block("raw_iron_block"));
            TestServer.server.overworld().setBlock(looked, block("deepslate_gold_ore"));
            TestServer.server.overworld().setBlock(deeper, block("diamond_ore"));
        });
        ServerPlayer player = TestServer.join("Xray");
        Set<String> pool = Set.of("minecraft:stone", "minecraft:deepslate", "minecraft:andesite", "minecraft:dirt",
                "minecraft:gravel", "minecraft:tuff", "minecraft:granite");
        var world = PacketInterceptor.getBeansPlayer(player).getCompensatedWorld();
        // Each hidden block gets exactly one update at join, and getBlock returns that fake rather
        // than the chunk's real ore, because stored updates override the chunk.
        for (BlockPos pos : List.of(ore, rawIron)) {
            List<ClientboundBlockUpdatePacket> fakes = updatesAt(player, pos);
            assertEquals(1, fakes.size(), "one fake for " + pos);
            BlockState fake = fakes.get(0).m_131746_();
            assertTrue(pool.contains(ForgeRegistries.BLOCKS.getKey(fake.m_60734_()).toString()));
            assertEquals(fake, world.getBlock(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        }
        // Stone is not on the hidden list, so no update is sent for it.
        assertTrue(updatesAt(player, stone).isEmpty());

        // Standing at (8.5, 40, 0.5) facing +x, the ray reaches the gold ore 7.5 blocks away, first
        // of its section, the diamond ore 2.5 blocks away, past blocks of the eye's section, and
        // another 11.5 blocks away, behind the gold ore in its section. A second player looks too.
        ServerPlayer second = TestServer.join("Xray2");
        run(() -> {
            // Eyes at 40 + 1.62 = 41.62 keep the level ray inside the y 41 row that holds all
            // three targets.
            player.setPos(8.5, 40, 0.5); player.setRot(-90, 0);
            second.setPos(8.5, 40, 0.5); second.setRot(-90, 0);
        });
        // Reveals arrive on their own schedule, so this polls for up to five seconds until each
        // position has a second update after the join-time fake. On timeout the assertions below
        // fail on the fake instead.
        long deadline = System.currentTimeMillis() + 5000;
        while ((updatesAt(player, looked).size() < 2 || updatesAt(player, wall).size() < 2 || updatesAt(player, deeper).size() < 2
                || updatesAt(second, looked).size() < 2) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        List<ClientboundBlockUpdatePacket> sent = updatesAt(player, looked);
        assertEquals(block("deepslate_gold_ore"), sent.get(sent.size() - 1).m_131746_());
        // The reveal's update replaced the fake at the same position, so getBlock now answers the
        // real ore.
        assertEquals(block("deepslate_gold_ore"), world.getBlock(16, 41, 0));
        sent = updatesAt(player, wall);
        assertEquals(block("diamond_ore"), sent.get(sent.size() - 1).m_131746_());
        assertEquals(block("diamond_ore"), world.getBlock(11, 41, 0));
        // Only the compensated world is checked for the deeper ore; the wait above already
        // required its second update.
        assertEquals(block("diamond_ore"), world.getBlock(20, 41, 0));
        sent = updatesAt(second, looked);
        assertEquals(block("deepslate_gold_ore"), sent.get(sent.size() - 1).m_131746_());
        // 1000 >> 4 is chunk 62, far outside the chunks sent around spawn, so getBlock falls back
        // to air.
        assertEquals(Blocks.f_50016_.m_49966_(), world.getBlock(1000, 70, 1000), "air outside the sent chunks");
    }

    @Test
    void phaseFlagsInsideAndThroughSolidBlocksAfterWarmUp() {
        ServerPlayer player = TestServer.join("Phaser");
        // The stone at z 2 lies between the start at z 0.5 and the end at z 3.5 of the next move.
        run(() -> TestServer.server.overworld().setBlock(new BlockPos(0, 64, 2), Blocks.f_50069_.m_49966_()));
        int[] vls = onServer(() -> {
            // The 200 identical moves at spawn come first; the test's name says phase flags only
            // after a warm-up.
            for (int i = 0; i < 200; i++) move(player, 0.5, 64, 0.5, true);
            move(player, 0.5, 64, 3.5, true);
            // The through-move costs 10 VL and feet inside a block 5; the second is taken as a
            // difference so the first does not count twice.
            int through = vl(player, "phase");
            move(player, 0.5, 62, 3.5, true);
            return new int[]{through, vl(player, "phase") - through};
        });
        assertEquals(10, vls[0], "the move passed through the stone at z 2");
        assertEquals(5, vls[1], "feet inside the dirt at y 62");

        ServerPlayer tunneler = TestServer.join("Tunneler");
        // Stone at y 66 over feet at y 64 leaves y 64 and 65 free, a two-block gap the player fits
        // in, so 201 moves past the warm-up must add no VL.
        run(() -> TestServer.server.overworld().setBlock(new BlockPos(3, 66, 0), Blocks.f_50069_.m_49966_()));
        assertEquals(0, (int) onServer(() -> {
            for (int i = 0; i < 201; i++) move(tunneler, 3.5, 64, 0.5, true);
            return vl(tunneler, "phase");
        }), "a ceiling two blocks above the feet");
    }

    @Test
    void walkingOnWaterIsFlaggedAfterTenMoves() {
        ServerPlayer player = TestServer.join("Jesus");
        run(() -> {
            // Water at y 63 under z 10 to 29, so feet at y 64 with onGround true stand on its
            // surface.
            for (int z = 10; z < 30; z++) TestServer.server.overworld().setBlock(new BlockPos(0, 63, z), Blocks.f_49990_.m_49966_());
        });
        int[] vls = onServer(() -> {
            int[] after = new int[2];
            // Twelve steps of 0.2 from z 10.5 reach z 12.7, all over the water. VL is read after
            // the tenth step (i = 9), where it must still be 0, and after the twelfth, where it
            // must not.
            for (int i = 0; i < 12; i++) {
                move(player, 0.5, 64, 10.5 + i * 0.2, true);
                if (i == 9) after[0] = vl(player, "jesus");
            }
            after[1] = vl(player, "jesus");
            return after;
        });
        assertEquals(0, vls[0]);
        assertNotEquals(0, vls[1]);
    }

    @Test
    void debugShowsTheChunksSentToThePlayer() {
        ServerPlayer player = TestServer.join("Debugged");
        // Untracking chunk (2, 2) must lower the count from 25 to 24.
        assertTrue(TestServer.console("selmezo debug Debugged").contains("Chunks: 25"));
        run(() -> player.untrackChunk(new net.minecraft.world.level.ChunkPos(2, 2)));
        assertTrue(TestServer.console("selmezo debug Debugged").contains("Chunks: 24"));
    }
}
