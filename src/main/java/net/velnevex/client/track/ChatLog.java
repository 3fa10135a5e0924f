package net.velnevex.client.track;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * An in-memory ring buffer of recent chat lines, newest last. Never written to disk.
 */
public final class ChatLog {

    /**
     * Past this size the oldest lines are evicted, so memory stays bounded.
     */
    private static final int CAPACITY = 250;

    /** A captured chat line. {@code index} is a monotonic sequence number. */
    public record Line(int index, long time, boolean overlay, String text) {}

    private final Deque<Line> lines = new ArrayDeque<>();
    /**
     * Neither eviction nor clear() resets this, so an index keeps identifying one line while the
     * buffer changes.
     */
    private int nextIndex = 1;

    /** Records a chat/overlay message; null or blank text is ignored. */
    public synchronized void add(String text, boolean overlay) {
        if (text == null || text.isBlank()) return;
        lines.addLast(new Line(nextIndex++, System.currentTimeMillis(), overlay, text));
        while (lines.size() > CAPACITY) lines.removeFirst();
    }

    /** The most recent {@code count} lines, newest first. */
    public synchronized List<Line> recent(int count) {
        List<Line> all = new ArrayList<>(lines);
        List<Line> out = new ArrayList<>();
        // This walks from the tail. A count of zero or less yields an empty list, and a count
        // above the size yields every line.
        for (int i = all.size() - 1; i >= 0 && out.size() < count; i--) out.add(all.get(i));
        return out;
    }

    /** All buffered lines, oldest first. */
    public synchronized List<Line> all() {
        return new ArrayList<>(lines);
    }

    public synchronized int size() {
        return lines.size();
    }

    public synchronized void clear() {
        lines.clear();
    }
}
