// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedGameProfile: a player profile
// (id and name) as player info packets carry it.
package com.comphenix.protocol.wrappers;

import java.util.Objects;
import java.util.UUID;

/** A player profile: id and name. */
public class WrappedGameProfile {

    private final UUID uuid;
    private final String name;

    public WrappedGameProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The id as text. */
    public String getId() {
        return uuid == null ? null : uuid.toString();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WrappedGameProfile p && Objects.equals(uuid, p.uuid)
                && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name);
    }

    @Override
    public String toString() {
        return "WrappedGameProfile[id=" + uuid + ", name=" + name + "]";
    }
}
