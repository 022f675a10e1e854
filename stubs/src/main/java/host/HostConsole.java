/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** The server console: holds every permission and keeps what it was told. */
public class HostConsole implements CommandSender {
    private final HostServer server;
    private final List<String> messages = new ArrayList<>();

    HostConsole(HostServer server) {
        this.server = server;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[console] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String name) {
        // Unlike Spigot's console, true even for default-false permissions.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
