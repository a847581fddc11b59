// Stand-in for ProtocolLib's PacketType: the play packets the plug-in and the host use.
package com.comphenix.protocol;

public class PacketType {

    private final boolean server;
    private final String name;

    private PacketType(boolean server, String name) {
        this.server = server;
        this.name = name;
    }

    public boolean isServer() {
        return server;
    }

    public String name() {
        return name;
    }

    /**
     * This stub gives only the bare name, unlike ProtocolLib, where toString also adds the packet
     * class and id.
     */
    @Override
    public String toString() {
        return name;
    }

    public static final class Play {
        private Play() {
        }

        public static final class Client {
            private Client() {
            }

            public static final PacketType USE_ENTITY = new PacketType(false, "USE_ENTITY");
            public static final PacketType ARM_ANIMATION = new PacketType(false, "ARM_ANIMATION");
            public static final PacketType POSITION = new PacketType(false, "POSITION");
            public static final PacketType POSITION_LOOK = new PacketType(false, "POSITION_LOOK");
            public static final PacketType LOOK = new PacketType(false, "LOOK");
            public static final PacketType GROUND = new PacketType(false, "GROUND");
            public static final PacketType ENTITY_ACTION = new PacketType(false, "ENTITY_ACTION");
        }

        public static final class Server {
            private Server() {
            }

            public static final PacketType SPAWN_ENTITY = new PacketType(true, "SPAWN_ENTITY");
            public static final PacketType ENTITY_DESTROY = new PacketType(true, "ENTITY_DESTROY");
            /** Since 1.19.3 the player info update packet. */
            public static final PacketType PLAYER_INFO = new PacketType(true, "PLAYER_INFO");
            public static final PacketType PLAYER_INFO_REMOVE = new PacketType(true, "PLAYER_INFO_REMOVE");
            public static final PacketType ENTITY_EQUIPMENT = new PacketType(true, "ENTITY_EQUIPMENT");
            public static final PacketType ANIMATION = new PacketType(true, "ANIMATION");
            public static final PacketType ENTITY_HEAD_ROTATION = new PacketType(true, "ENTITY_HEAD_ROTATION");
            public static final PacketType ENTITY_LOOK = new PacketType(true, "ENTITY_LOOK");
            public static final PacketType REL_ENTITY_MOVE = new PacketType(true, "REL_ENTITY_MOVE");
            public static final PacketType ENTITY_TELEPORT = new PacketType(true, "ENTITY_TELEPORT");
            public static final PacketType ENTITY_STATUS = new PacketType(true, "ENTITY_STATUS");
            public static final PacketType HURT_ANIMATION = new PacketType(true, "HURT_ANIMATION");
        }
    }
}
