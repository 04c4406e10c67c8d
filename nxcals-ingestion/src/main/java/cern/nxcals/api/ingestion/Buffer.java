package cern.nxcals.api.ingestion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

/**
 * Holds messages until they expire; writers push from any thread, one reader drains.
 */
class Buffer<T extends Delayed> {
    private final DelayQueue<T> queue = new DelayQueue<>();

    void push(T message) {
        // The queue is unbounded, so put never blocks.
        queue.put(message);
    }

    /**
     * Removes and returns the expired messages, earliest expiry first.
     */
    List<T> drainExpired() {
        List<T> expired = new ArrayList<>();
        // drainTo takes only the messages whose delay has run out.
        queue.drainTo(expired);
        return expired;
    }

    /**
     * Removes and returns every message, expired or not.
     */
    List<T> drainAll() {
        List<T> all = new ArrayList<>();
        // The iterator also yields messages not yet expired. Messages pushed while it runs may or
        // may not be taken.
        for (Iterator<T> it = queue.iterator(); it.hasNext(); it.remove()) {
            all.add(it.next());
        }
        return all;
    }
}
