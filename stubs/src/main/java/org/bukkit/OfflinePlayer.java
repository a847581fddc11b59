// Stand-in for org.bukkit.OfflinePlayer (Paper 1.20/1.21 API): a player known by name and UUID.
package org.bukkit;

import java.util.UUID;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {

    boolean isOnline();

    String getName();

    UUID getUniqueId();

    long getFirstPlayed();

    boolean hasPlayedBefore();
}
