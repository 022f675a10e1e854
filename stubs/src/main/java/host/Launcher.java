/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Does the server's part for one plugin jar: worlds world and world_the_end, the plugin loaded from its jar with its
 * data folder under plugins/, enabled, 20 ticks a second. Input lines: "/cmd ..." runs as the console, "join NAME"
 * connects an op player, "NAME: /cmd ..." runs as that player, "stop" disables the plugin and exits.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        File jar = new File(args.length > 0 ? args[0] : "target/dragonbuff-1.0.0.jar");
        HostServer server = new HostServer("world", "world_the_end");
        server.setOutput(System.out::println);
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Launcher.class.getClassLoader());
        JavaPlugin plugin = server.loadPlugin(loader, new File("plugins"));
        server.enablePlugin(plugin);

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long start = System.nanoTime();
            for (String line = input.poll(); line != null; line = input.poll()) {
                if (line.equals("stop")) {
                    server.disablePlugin(plugin);
                    System.exit(0);
                }
                handle(server, line);
            }
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    private static void handle(HostServer server, String line) {
        int colon = line.indexOf(": ");
        if (line.startsWith("join ")) {
            server.join(line.substring(5).trim(), true);
        } else if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line);
        } else if (colon > 0 && server.getPlayer(line.substring(0, colon)) != null) {
            server.getPlayer(line.substring(0, colon)).performCommand(line.substring(colon + 2));
        } else if (!line.isEmpty()) {
            System.out.println("Lines: /command, join NAME, NAME: /command, stop");
        }
    }
}
