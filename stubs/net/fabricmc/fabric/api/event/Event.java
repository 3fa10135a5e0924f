package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for Fabric API's Event: listeners kept in registration order and called through one invoker that the
 * event's owner builds from them.
 */
public final class Event<T> {
    /** Every event created through {@link #create}, so the host can start a launch with none registered. */
    private static final List<Event<?>> GLOBAL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    /** A process-wide event (the static fields of the event classes). */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        Event<T> event = new Event<>(invokerFactory);
        GLOBAL.add(event);
        return event;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(new ArrayList<>(listeners));
    }

    /** Host: forget every listener of every process-wide event before a new launch. */
    public static void clearAll() {
        for (Event<?> event : GLOBAL) event.listeners.clear();
    }
}
