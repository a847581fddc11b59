// Stand-in host: the console (org.bukkit.command.ConsoleCommandSender). It is op, holds every
// permission, and its messages print as "[console] text".
package standin.host;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class HostConsoleSender implements ConsoleCommandSender {

    private final HostServer server;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            HostConsoleSender.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    };

    HostConsoleSender(HostServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) server.print("[console] " + line);
    }

    @Override public Server getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Spigot spigot() { return spigot; }
    @Override public boolean isPermissionSet(String name) { return true; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
