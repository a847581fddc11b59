// Stand-in for org.bukkit.plugin.InvalidDescriptionException (Paper 1.20/1.21 API).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }

    public InvalidDescriptionException(String message) {
        super(message);
    }
}
