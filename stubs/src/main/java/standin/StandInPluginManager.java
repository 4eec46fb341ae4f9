// Stand-in for the Paper server API: the plugin manager: plugins by name, listeners from @EventHandler methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority,
                           boolean ignoreCancelled, long order) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private long order;

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, disabling here fires no PluginDisableEvent, so listeners never see the
        // plugin go down.
        if (plugin.isEnabled()) {
            PluginLoading loading = ((StandInServer) Bukkit.getServer()).loadingOf(plugin);
            try {
                loading.setEnabled(false);
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
            }
            Bukkit.getScheduler().cancelTasks(plugin);
            for (org.bukkit.World w : Bukkit.getWorlds()) {
                ((StandInWorld) w).removeTickets(plugin);
            }
            synchronized (handlers) {
                handlers.removeIf(h -> h.plugin == plugin);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException, so a
            // test that catches the former will not catch this.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                m.setAccessible(true);
                synchronized (handlers) {
                    handlers.add(new Handler(plugin, listener, m, eh.priority(), eh.ignoreCancelled(), order++));
                }
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Handler h : handlers) {
                if (h.method.getParameterTypes()[0].isInstance(event)) {
                    matching.add(h);
                }
            }
        }
        matching.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
