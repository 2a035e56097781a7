/*
 * Pushes named server-sent events to each registered output stream and counts broadcasts of type
 * "flag". Each broadcast is written as event and data lines followed by a blank line. Any client
 * whose write fails is dropped and closed. The list is copy-on-write, so a broadcast can iterate
 * while other threads add, remove or clear clients.
 */
package selmezo.webserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlagBroadcaster {
    private final CopyOnWriteArrayList<SseClient> clients = new CopyOnWriteArrayList<>();
    private volatile int flagsToday = 0;

    public void add(SseClient client) { clients.add(client); }
    public void remove(SseClient client) { clients.remove(client); }

    public void broadcast(String type, String data) {
        // The counter goes up even when no clients are connected, and nothing here resets it.
        if ("flag".equals(type)) flagsToday++;
        String msg = "event: " + type + "\ndata: " + data + "\n\n";
        // The iterator walks a snapshot, so removing c inside the loop does not disturb it.
        for (Iterator<SseClient> it = clients.iterator(); it.hasNext(); ) {
            SseClient c = it.next();
            if (!c.write(msg)) {
                clients.remove(c);
                try { c.out.close(); } catch (IOException ignored) {}
            }
        }
    }

    public void clear() {
        for (SseClient c : clients) {
            try { c.out.close(); } catch (IOException ignored) {}
        }
        clients.clear();
    }

    public int getFlagsToday() { return flagsToday; }
    public int count() { return clients.size(); }

    public static class SseClient {
        final OutputStream out;
        SseClient(OutputStream out) { this.out = out; }
        /**
         * Flushes after each message so the event goes out at once; false tells broadcast to drop
         * this client.
         */
        boolean write(String msg) {
            // Event streams are UTF-8.
            try { out.write(msg.getBytes(StandardCharsets.UTF_8)); out.flush(); return true; }
            catch (IOException e) { return false; }
        }
    }
}
