// Stand-in host: the console (org.bukkit.command.ConsoleCommandSender). It is op, holds every
// permission, and its messages print as "[console] text".
package standin.host;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class HostConsoleSender implements ConsoleCommandSender {

    private final HostServer server;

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
    /**
     * This is always true here, while a real console lacks permissions whose default is false or
     * not op.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
