// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the packet types by protocol and
// direction, as constants under PacketType.Play.Client and PacketType.Play.Server. Only the types
// the plug-in and the stand-in host use are listed.
package com.comphenix.protocol;

/** A packet type: its protocol, its direction and its name. */
public class PacketType implements Comparable<PacketType> {

    /** The protocol state a packet belongs to. */
    public enum Protocol {
        HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION
    }

    /** Who sends the packet. */
    public enum Sender {
        CLIENT, SERVER
    }

    private final Protocol protocol;
    private final Sender sender;
    private final String name;

    public PacketType(Protocol protocol, Sender sender, String name) {
        this.protocol = protocol;
        this.sender = sender;
        this.name = name;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public Sender getSender() {
        return sender;
    }

    public boolean isClient() {
        return sender == Sender.CLIENT;
    }

    public boolean isServer() {
        return sender == Sender.SERVER;
    }

    /** The constant's name, such as SPAWN_ENTITY. */
    public String name() {
        return name;
    }

    @Override
    public int compareTo(PacketType o) {
        int c = protocol.compareTo(o.protocol);
        if (c != 0) return c;
        c = sender.compareTo(o.sender);
        return c != 0 ? c : name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Packets of the play state. */
    public static final class Play {
        private Play() {
        }

        /** Packets the client sends. */
        public static final class Client {
            private Client() {
            }

            private static PacketType of(String name) {
                return new PacketType(Protocol.PLAY, Sender.CLIENT, name);
            }

            public static final PacketType USE_ENTITY = of("USE_ENTITY");
            public static final PacketType ARM_ANIMATION = of("ARM_ANIMATION");
            public static final PacketType POSITION = of("POSITION");
            public static final PacketType POSITION_LOOK = of("POSITION_LOOK");
            public static final PacketType LOOK = of("LOOK");
            public static final PacketType GROUND = of("GROUND");
            public static final PacketType ENTITY_ACTION = of("ENTITY_ACTION");
            public static final PacketType HELD_ITEM_SLOT = of("HELD_ITEM_SLOT");
        }

        /** Packets the server sends. */
        public static final class Server {
            private Server() {
            }

            private static PacketType of(String name) {
                return new PacketType(Protocol.PLAY, Sender.SERVER, name);
            }

            public static final PacketType SPAWN_ENTITY = of("SPAWN_ENTITY");
            public static final PacketType NAMED_ENTITY_SPAWN = of("NAMED_ENTITY_SPAWN");
            public static final PacketType ENTITY_DESTROY = of("ENTITY_DESTROY");
            /** Since 1.19.3 the player info update packet. */
            public static final PacketType PLAYER_INFO = of("PLAYER_INFO");
            public static final PacketType PLAYER_INFO_REMOVE = of("PLAYER_INFO_REMOVE");
            public static final PacketType ENTITY_EQUIPMENT = of("ENTITY_EQUIPMENT");
            public static final PacketType ANIMATION = of("ANIMATION");
            public static final PacketType ENTITY_HEAD_ROTATION = of("ENTITY_HEAD_ROTATION");
            public static final PacketType ENTITY_LOOK = of("ENTITY_LOOK");
            public static final PacketType REL_ENTITY_MOVE = of("REL_ENTITY_MOVE");
            public static final PacketType REL_ENTITY_MOVE_LOOK = of("REL_ENTITY_MOVE_LOOK");
            public static final PacketType ENTITY_TELEPORT = of("ENTITY_TELEPORT");
            public static final PacketType ENTITY_STATUS = of("ENTITY_STATUS");
            public static final PacketType HURT_ANIMATION = of("HURT_ANIMATION");
            public static final PacketType ENTITY_METADATA = of("ENTITY_METADATA");
        }
    }
}
