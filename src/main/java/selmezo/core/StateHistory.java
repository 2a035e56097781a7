/*
 * Keeps the last 100 pushed player states in a ring. writeIndex is the next slot to fill, and size
 * stops growing at 100.
 */
package selmezo.core;

public class StateHistory {

    private static final int MAX_HISTORY = 100;
    private final PlayerState[] buffer = new PlayerState[MAX_HISTORY];
    private volatile int writeIndex = 0;
    private volatile int size = 0;

    public synchronized void push(PlayerState state) {
        buffer[writeIndex] = state;
        writeIndex = (writeIndex + 1) % MAX_HISTORY;
        if (size < MAX_HISTORY) size++;
    }

    public synchronized PlayerState get(int ticksAgo) {
        if (ticksAgo < 0 || ticksAgo >= size) return null;
        // Adding MAX_HISTORY keeps the index non-negative: with writeIndex 0 after a wrap, get(0)
        // reads slot 99.
        int idx = (writeIndex - 1 - ticksAgo + MAX_HISTORY) % MAX_HISTORY;
        return buffer[idx];
    }

    public PlayerState getCurrent() { return get(0); }
    public PlayerState getPrevious() { return get(1); }
    public int size() { return size; }
    /**
     * Old slots are not nulled, but with size 0, get returns null for every index.
     */
    public synchronized void clear() { writeIndex = 0; size = 0; }
}
