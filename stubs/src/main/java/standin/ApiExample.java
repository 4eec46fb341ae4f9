// Stand-in for the Paper server API: README's API example. It starts the stand-in server with the plug-in, joins a
// player and calls the plug-in's BackroomsApi as a level plug-in would, printing each answer.
package standin;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.api.BackroomsApi;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ApiExample {

    private ApiExample() {
    }

    public static void main(String[] args) {
        StandInServer server = StandInServer.start(new File(System.getProperty("standin.dir", "run")), System.out);
        server.loadPlugins();
        Player alice = server.join("Alice");
        BackroomsApi api = ((BackroomsPlugin) Bukkit.getPluginManager().getPlugin("Backrooms")).getApi();
        server.print("noclip: " + api.noclip(alice));
        server.tick(20);
        server.print("levelOf: " + api.levelOf(alice.getWorld()));
        server.print("escalation: " + api.escalation(alice));
        server.print("kitFor(level_0): " + api.kitFor("level_0"));
        server.print("activeExits: " + api.activeExits(alice));
        server.print("threat ombra: " + api.threat(alice, "ombra"));
        server.print("threat ombra again: " + api.threat(alice, "ombra"));
        server.print("hunted: " + api.hunted(alice) + ", threatened: " + api.threatened(alice));
        api.leave(alice);
        server.print("leave: hunted " + api.hunted(alice) + ", threatened " + api.threatened(alice));
        server.stop();
    }
}
