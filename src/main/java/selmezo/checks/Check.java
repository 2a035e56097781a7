/*
 * Base for per-packet checks: a subclass implements check, calls flag to pass a violation level to
 * the punishment manager, and calls requestCancel to mark the current packet, which the caller
 * reads and clears with consumeCancel. isActive decides whether a check runs, from a dead flag, a
 * suspended flag and a nanoTime deadline; suspend and kill set these, and revive clears them along
 * with the crash count and any pending cancel.
 */
package selmezo.checks;

import selmezo.SelmeZo;
import selmezo.core.BeansPlayer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

public abstract class Check {

    protected final String name;
    private volatile boolean pendingCancel;
    private volatile boolean dead;
    private volatile boolean suspended;
    private final AtomicInteger crashCount = new AtomicInteger();
    private final AtomicLong suspendedUntil = new AtomicLong();

    protected Check(String name) {
        this.name = name;
    }

    public abstract void check(BeansPlayer player, Object packet);

    protected void flag(BeansPlayer player, int vl) {
        ServerPlayer sp = player.getServerPlayer();
        // Without a server player there is nothing to punish, so the flag is dropped.
        if (sp == null) return;

        SelmeZo.getInstance().getPunishmentManager()
                .flag(player.getUuid(), sp, name, vl);
    }

    protected void requestCancel() {
        pendingCancel = true;
    }

    public boolean consumeCancel() {
        // The flag is read and then cleared, so one request answers a single query.
        boolean val = pendingCancel;
        pendingCancel = false;
        return val;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        // Once nanoTime reaches the deadline, the check counts as active again even though
        // suspended stays set; dead overrides both.
        return !dead && (!suspended || System.nanoTime() >= suspendedUntil.get());
    }

    public void recordCrash() {
        crashCount.incrementAndGet();
    }

    public int getCrashCount() {
        return crashCount.get();
    }

    public void kill() {
        dead = true;
        suspended = false;
        SelmeZo.LOGGER.error("Check {} killed permanently after {} crashes", name, crashCount.get());
    }

    public void suspend(long delayMs) {
        suspended = true;
        suspendedUntil.set(System.nanoTime() + delayMs * 1_000_000L);
        SelmeZo.LOGGER.warn("Check {} suspended for {}ms (crash #{})", name, delayMs, crashCount.get());
    }

    public void revive() {
        dead = false;
        suspended = false;
        suspendedUntil.set(0);
        crashCount.set(0);
        pendingCancel = false;
        SelmeZo.LOGGER.info("Check {} revived", name);
    }
}
