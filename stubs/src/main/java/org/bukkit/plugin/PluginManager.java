/* Stand-in for the Paper server API: the plugins by name, and the listeners events are handed to, by priority. */
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler marks) { }

    public void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = plugins.get(name); return p != null && p.isEnabled(); }

    /** Registers each public or declared method marked @EventHandler taking one event. */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Registers even while the plugin is disabled, where Paper throws
        // IllegalPluginAccessException.
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        for (Method m : listener.getClass().getDeclaredMethods()) if (!methods.contains(m)) methods.add(m);
        for (Method m : methods) {
            EventHandler marks = m.getAnnotation(EventHandler.class);
            // Bad handler signatures are skipped silently here; Paper logs an error for each.
            if (marks == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, marks));
        }
        handlers.sort(Comparator.comparing(h -> h.marks.priority()));
    }

    /** Hands an event to every enabled plugin's listener for it, lowest priority first. */
    public void callEvent(Event event) {
        List<Handler> now;
        synchronized (this) { now = new ArrayList<>(handlers); }
        for (Handler h : now) {
            if (!h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.marks.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(java.util.logging.Level.SEVERE, "Could not pass " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public synchronized void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
}
