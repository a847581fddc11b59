// Stand-in for org.bukkit.command.CommandException (Paper 1.20/1.21 API).
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException() {
    }

    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
