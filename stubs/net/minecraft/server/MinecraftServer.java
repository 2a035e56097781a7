// Stand-in for Minecraft 1.19.2's MinecraftServer (see README: stubs/): one overworld, a server thread ticking 20 times a
// second (posting ServerTickEvent START and END) and running the tasks queued with execute()
// between ticks, and the command dispatcher.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final long TICK_NANOS = 50_000_000L;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList(this);
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final float[] tickTimes = new float[100];
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile RuntimeException startFailure;
    private volatile boolean running = true;
    private volatile int tickCount;

    public MinecraftServer() {
        // Only stop is registered here; the game's dispatcher also holds every vanilla command.
        commands.register(LiteralArgumentBuilder.<CommandSourceStack>literal("stop").executes(ctx -> {
            ctx.getSource().m_81354_(Component.m_237113_("Stopping the server"), true);
            halt(false);
            return 1;
        }));
    }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** The average tick time over the last 100 ticks, in ms. */
    public float m_129903_() {
        int n = Math.min(tickCount, tickTimes.length);
        float sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0 : sum / n;
    }

    public ServerConnectionListener m_129919_() { return connection; }
    public PlayerList m_6846_() { return playerList; }
    public int m_7416_() { return playerList.m_11314_().size(); }
    /**
     * A fixed 20 here; the game returns the player list's maximum, read from the max-players
     * server property.
     */
    public int m_7418_() { return 20; }
    public int m_129921_() { return tickCount; }

    /** Queues task for the server thread. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs task on the server thread; the future completes with its result. */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public ServerLevel overworld() { return overworld; }
    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null); }
    public boolean isRunning() { return running; }

    /** Runs a command line (with or without its slash) for source; errors go back to source. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            return commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    /** Starts the server thread and returns once ServerAboutToStartEvent has been handled. */
    public void start() throws InterruptedException {
        serverThread.start();
        started.await();
        if (startFailure != null) throw startFailure;
    }

    /** Stops ticking; the server thread then posts ServerStoppingEvent. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && !m_18695_()) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runServer() {
        try {
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
            LOGGER.info("Done! For help, type \"selmezo\"");
        } catch (RuntimeException e) {
            startFailure = e;
            running = false;
        } finally {
            started.countDown();
        }
        try {
            long nextTick = System.nanoTime();
            while (running) {
                long start = System.nanoTime();
                // Nothing but tickCount runs between the START and END events here; the game's
                // tick runs each level, the connections and the player list there.
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                tickCount++;
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
                tickTimes[tickCount % tickTimes.length] = (System.nanoTime() - start) / 1_000_000f;
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime());
                runTasksUntil(nextTick);
            }
        } catch (Throwable t) {
            LOGGER.error("Encountered an unexpected exception", t);
        }
        LOGGER.info("Stopping server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    private void runTasksUntil(long deadline) throws InterruptedException {
        long wait;
        while (running && (wait = deadline - System.nanoTime()) > 0) {
            Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
            if (task == null) continue;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Server thread", e);
            }
        }
    }
}
