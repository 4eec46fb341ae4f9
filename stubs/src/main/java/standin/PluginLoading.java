// Stand-in for the Paper server API: what the loader hands to a JavaPlugin while its main class is constructed.
package standin;

import java.io.File;
import java.util.function.Consumer;

import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginLoading {

    private static final ThreadLocal<PluginLoading> CURRENT = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private Consumer<Boolean> enabler;

    PluginLoading(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public static PluginLoading current() {
        PluginLoading loading = CURRENT.get();
        if (loading == null) {
            throw new IllegalStateException("a JavaPlugin is made only by the server's plugin loader");
        }
        return loading;
    }

    static void begin(PluginLoading loading) {
        CURRENT.set(loading);
    }

    static void end() {
        CURRENT.remove();
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public void enabler(Consumer<Boolean> enabler) {
        this.enabler = enabler;
    }

    void setEnabled(boolean enabled) {
        enabler.accept(enabled);
    }
}
