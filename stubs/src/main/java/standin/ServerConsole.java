// Stand-in for the Paper server API: the console start. It starts the server, loads the plug-in from the classpath as
// Paper would, then reads lines from standard input: a server command (bckr ...), or a client
// verb that plays a connected player: join <name>, quit <name>, as <name> <command line>,
// wait <ticks>. stop (or the end of the input) disables the plug-in and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.craftbukkit.entity.CraftPlayer;

public final class ServerConsole {

    private ServerConsole() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(new File(System.getProperty("standin.dir", "run")), System.out);
        server.loadPlugins();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long start = System.nanoTime();
            while (server.getCurrentTick() >= waitUntil && !lines.isEmpty()) {
                String line = lines.poll().trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                server.print("> " + line);
                String[] w = line.split(" +", 3);
                if (w[0].equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                waitUntil = run(server, w, line, waitUntil);
            }
            server.tick();
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            }
        }
    }

    private static long run(StandInServer server, String[] w, String line, long waitUntil) {
        try {
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(w[1]);
                case "wait" -> {
                    return server.getCurrentTick() + Long.parseLong(w[1]);
                }
                case "as" -> {
                    CraftPlayer p = server.player(w[1]);
                    if (p == null) {
                        server.print("no player " + w[1]);
                    } else {
                        server.playerCommand(p, w.length > 2 ? w[2] : "");
                    }
                }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            server.print("usage: join <name> | quit <name> | as <name> <command> | wait <ticks> | stop | <command>");
        }
        return waitUntil;
    }
}
