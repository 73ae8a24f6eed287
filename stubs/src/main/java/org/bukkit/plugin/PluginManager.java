/*
 * Stand-in for Bukkit's PluginManager: registers handlers, by event type (PlayerListener,
 * EntityListener) or by @EventHandler methods, and calls them from the lowest priority up.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, int priority) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    private void add(Listener listener, Method method, int priority) {
        handlers.add(new Handler(listener, method, priority));
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /**
     * The plugin argument is ignored, so handlers are not tied to the plug-in that registered
     * them, as they are in Bukkit.
     */
    public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == type.getEventClass()) {
                add(listener, m, priority.ordinal());
            }
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler != null && m.getParameterCount() == 1) {
                add(listener, m, handler.priority().ordinal());
            }
        }
    }

    /** Runs each handler whose parameter takes the event; one that throws is logged and the rest still run. */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (h.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(),
                            e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
        return event;
    }
}
