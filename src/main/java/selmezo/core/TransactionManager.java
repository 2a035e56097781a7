/*
 * Hands out transaction ids and records each ping as a pending transaction with its send time. On
 * a pong, it marks the id acknowledged and drops it from pending. Round-trip time comes only from
 * the latest ping and pong timestamps.
 */
package selmezo.core;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TransactionManager {

    /**
     * The largest positive short, so every id cast in nextTransactionId stays positive.
     */
    private static final int MAX_TRANSACTION_ID = 32767;

    private final AtomicInteger transactionIdCounter = new AtomicInteger(1);
    private final Queue<Transaction> pending = new ConcurrentLinkedQueue<>();
    private final Set<Short> acknowledged = ConcurrentHashMap.newKeySet();
    private final AtomicLong lastPingSent = new AtomicLong(0);
    private final AtomicLong lastPongReceived = new AtomicLong(0);

    public record Transaction(short id, long sentAtNanos, String purpose) {}

    public short nextTransactionId() {
        int id = transactionIdCounter.getAndIncrement();
        // Wrap around before exceeding the short range; this call takes 1, so the next takes 2
        if (id > MAX_TRANSACTION_ID) { transactionIdCounter.set(2); id = 1; }
        return (short) id;
    }

    public void sendPing(String purpose) {
        short id = nextTransactionId();
        lastPingSent.set(System.nanoTime());
        pending.add(new Transaction(id, System.nanoTime(), purpose));
    }

    public boolean onPongReceived(short id) {
        lastPongReceived.set(System.nanoTime());
        acknowledged.add(id);
        // The acknowledged set is emptied once it passes 1000 ids, so isTransactionAcknowledged
        // only answers for ids seen since the last emptying.
        if (acknowledged.size() > 1000) acknowledged.clear();
        pending.removeIf(t -> t.id() == id);
        // Always returns true, and an id that was not pending is still recorded as acknowledged.
        return true;
    }

    /**
     * Uses only the latest ping and pong times, not a matched pair; 0 until both have happened
     * once, and while the latest ping is still unanswered.
     */
    public long currentRttNanos() {
        long sent = lastPingSent.get();
        long received = lastPongReceived.get();
        if (sent == 0 || received == 0 || received < sent) return 0;
        // For example, a ping at 1,000,000 ns and a pong at 46,000,000 ns give 45,000,000 ns,
        // which currentRttMs shows as 45.0.
        return received - sent;
    }

    public double currentRttMs() { return currentRttNanos() / 1_000_000.0; }

    public boolean isTransactionAcknowledged(short id) { return acknowledged.contains(id); }

    public void clear() { acknowledged.clear(); pending.clear(); }
}
