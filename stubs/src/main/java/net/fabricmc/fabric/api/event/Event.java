// Stand-in for Fabric API's Event: a list of listeners and an invoker that calls each in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The factory builds the invoker over the live listener list. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Empties every event, so a fresh client starts with no listeners. */
    public static void clearAll() {
        for (Event<?> event : ALL) event.listeners.clear();
    }
}
