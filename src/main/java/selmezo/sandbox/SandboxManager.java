package selmezo.sandbox;

import selmezo.SelmeZo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker threads for sandboxed work, at most config.sandbox.maxConcurrent at once. Threads are
 * daemons and start only when work arrives.
 */
public class SandboxManager {

    private final ExecutorService executor;

    public SandboxManager() {
        int maxConcurrent = SelmeZo.getInstance().getConfig().sandbox.maxConcurrent;
        // A fixed pool starts threads lazily, up to maxConcurrent. newFixedThreadPool throws if
        // the configured value is below 1.
        this.executor = Executors.newFixedThreadPool(maxConcurrent, r -> {
            Thread t = new Thread(r, "SelmeZo-Sandbox");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Stops the workers; queued work is dropped.
     */
    public void shutdown() {
        executor.shutdownNow();
    }
}
