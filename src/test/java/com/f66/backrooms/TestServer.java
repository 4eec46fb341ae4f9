package com.f66.backrooms;

import java.io.File;

import org.bukkit.Bukkit;
import standin.StandInServer;

/** The stand-in server with the plug-in loaded and enabled as Paper would, in a folder of the test's own. */
public final class TestServer implements AutoCloseable {

    public final StandInServer server;
    public final BackroomsPlugin plugin;

    public TestServer(File dir) {
        server = StandInServer.start(dir, null);
        // Plug-ins are loaded and enabled here, so plugin is ready when the constructor returns.
        server.loadPlugins();
        // The cast expects the plug-in registered as "Backrooms" to be this plug-in's class.
        plugin = (BackroomsPlugin) Bukkit.getPluginManager().getPlugin("Backrooms");
    }

    /** The plug-in's data folder under {@code dir}, for files written before the start. */
    public static File data(File dir) {
        // The server gives the plug-in this folder, so files written here before the start are the
        // ones it reads.
        File data = new File(dir, "plugins/Backrooms");
        data.mkdirs();
        return data;
    }

    @Override
    public void close() {
        server.stop();
    }
}
