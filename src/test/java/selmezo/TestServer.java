package selmezo;

import selmezo.punishment.ViolationTracker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Boots the stand-in server with SelmeZo through the same start as the README's, once per test
 * class (each runs in its own JVM), and drives it from the tests.
 */
public final class TestServer {

    /** Every check's punishment set to alert, so flags raise VL without kicking the test's player. */
    public static final String ALERT_ONLY;

    static {
        // The list has to name every check; one left out keeps its default punishment and may kick
        // the test's player. PunishmentTest edits this exact text.
        StringBuilder toml = new StringBuilder();
        for (String check : List.of("speed", "flight", "phase", "nofall", "timer", "velocity", "reach",
                "autoclicker", "dupe", "badpackets", "scaffold", "fastbreak", "fastplace", "nuker",
                "attackcooldown", "jesus", "pingspoof", "elytra", "vehicle", "autoblock", "hitbox",
                "container", "creativematch", "packetorder", "payloadrate")) {
            toml.append("[checks.").append(check).append("]\npunishment = \"alert\"\n");
        }
        ALERT_ONLY = toml.toString();
    }

    public static MinecraftServer server;

    private TestServer() {}

    /** Boots with config/selmezo.toml holding exactly toml (null: no file, so defaults are written). */
    public static MinecraftServer boot(String toml) throws Exception {
        Path config = Path.of("config", "selmezo.toml");
        // The old file is deleted even when toml is given, so nothing from an earlier boot carries
        // over.
        Files.deleteIfExists(config);
        if (toml != null) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, toml);
        }
        server = Main.start("selmezo.SelmeZo");
        return server;
    }

    /** Alert-only punishments and no dashboard. */
    public static MinecraftServer bootQuiet() throws Exception {
        return boot(ALERT_ONLY + "[webserver]\nenabled = false\n");
    }

    /** As bootQuiet, with the timer check off for tests that send many packets at once. */
    public static void bootQuietWithoutTimer() throws Exception {
        bootQuiet();
        // Disabled through the console after the boot, like an operator would.
        console("selmezo checks disable timer");
    }

    /** Runs task on the server thread and waits for its result. */
    public static <T> T onServer(Supplier<T> task) {
        return server.submit(task).join();
    }

    public static void run(Runnable task) {
        // The Runnable is wrapped as a Supplier of null so it waits just as onServer does.
        onServer(() -> { task.run(); return null; });
    }

    /** Connects a player and waits for the work their join queued (such as anti-xray) to finish. */
    public static ServerPlayer join(String name) {
        ServerPlayer player = server.m_6846_().connect(name);
        // The empty task returns only after the tasks queued before it, the join's included.
        run(() -> {});
        return player;
    }

    /** Runs a command as player and returns the chat lines it sent them. */
    public static String command(ServerPlayer player, String command) {
        // Only the lines sent after this count are returned, because received keeps every packet
        // since the join.
        int before = chat(player).size();
        run(() -> server.runCommand(player.createCommandSourceStack(), command));
        List<String> lines = chat(player);
        return String.join("\n", lines.subList(before, lines.size()));
    }

    /** Runs a console command and returns what it printed. */
    public static String console(String command) {
        // Commands print to System.out and logging goes to System.err; captured's flag picks the
        // stream.
        return captured(false, () -> server.runCommand(server.createCommandSourceStack(), command));
    }

    /** Runs task on the server thread and returns what was logged meanwhile. */
    public static String logged(Runnable task) {
        return captured(true, task);
    }

    private static String captured(boolean err, Runnable task) {
        // The swapped stream is process-wide, so output from any thread during the task is caught
        // too. finally restores it even when the task throws.
        PrintStream original = err ? System.err : System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        if (err) System.setErr(capture); else System.setOut(capture);
        try {
            run(task);
        } finally {
            if (err) System.setErr(original); else System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public static List<String> chat(ServerPlayer player) {
        return player.f_8906_.received.stream()
                .filter(p -> p instanceof ClientboundSystemChatPacket)
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString())
                .toList();
    }

    /** The player's VL for check, 0 when none; VL decays each tick, so read it in the same server task. */
    public static int vl(ServerPlayer player, String check) {
        // A player with no tracker yet reads as 0.
        ViolationTracker tracker = SelmeZo.getInstance().getPunishmentManager().getTracker(player.m_20148_());
        return tracker != null ? tracker.get(check) : 0;
    }

    /** The player's VL over every check, read as vl is. */
    public static int totalVl(ServerPlayer player) {
        ViolationTracker tracker = SelmeZo.getInstance().getPunishmentManager().getTracker(player.m_20148_());
        return tracker != null ? tracker.total() : 0;
    }

    /** A mob of type at (x, y, z), in the overworld. */
    public static LivingEntity spawn(EntityType<?> type, double x, double y, double z) {
        return onServer(() -> {
            // The mob is built and added inside one server task.
            LivingEntity mob = new LivingEntity(type, server.overworld());
            mob.setPos(x, y, z);
            server.overworld().addEntity(mob);
            return mob;
        });
    }

    /**
     * attack, useOn and dig call the handler on the calling thread. Call them inside onServer to
     * keep a sequence within one tick.
     */
    public static void attack(ServerPlayer player, Entity target) {
        player.f_8906_.handleInteract(new ServerboundInteractPacket(target.m_19879_(), false));
    }

    public static void useOn(ServerPlayer player, BlockPos pos) {
        player.f_8906_.handleUseItemOn(new ServerboundUseItemOnPacket(new BlockHitResult(pos, Direction.UP)));
    }

    public static void dig(ServerPlayer player, ServerboundPlayerActionPacket.Action action, BlockPos pos) {
        player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(action, pos));
    }

    /** Whether the vanilla handler processed packet, that is, no hook cancelled it. */
    public static boolean handled(ServerPlayer player, Packet<?> packet) {
        return player.f_8906_.handled.contains(packet);
    }

    /** Whether the client was sent pos's real state again and its crack cleared. */
    public static boolean resynced(ServerPlayer player, BlockPos pos) {
        BlockState real = server.overworld().m_8055_(pos);
        var received = player.f_8906_.received;
        // True only if both were sent: a block update at pos carrying this exact state object and
        // a destruction packet at pos.
        return received.stream().anyMatch(p -> p instanceof ClientboundBlockUpdatePacket u
                        && u.m_131749_().equals(pos) && u.m_131746_() == real)
                && received.stream().anyMatch(p -> p instanceof ClientboundBlockDestructionPacket d && d.getPos().equals(pos));
    }

    public static void pause(long ms) {
        // Called inside an onServer task, this blocks the server thread, so time passes without
        // ticks and VL does not decay.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The exception is unchecked so pause fits inside the lambdas given to onServer.
            throw new IllegalStateException(e);
        }
    }

    /** Sends a position move; call from the server thread to keep a sequence within one tick. */
    public static void move(ServerPlayer player, double x, double y, double z, boolean onGround) {
        player.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(x, y, z, onGround));
    }
}
