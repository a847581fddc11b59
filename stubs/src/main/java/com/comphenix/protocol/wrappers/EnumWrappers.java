// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.EnumWrappers: the enums that wrap
// Minecraft's own packet enums.
package com.comphenix.protocol.wrappers;

/** Wrappers for Minecraft's packet enums. */
public final class EnumWrappers {

    private EnumWrappers() {
    }

    /** What a USE_ENTITY packet does to its target. */
    public enum EntityUseAction {
        INTERACT, ATTACK, INTERACT_AT
    }

    /** The hand of a swing or interaction. */
    public enum Hand {
        MAIN_HAND, OFF_HAND
    }

    /** The action of a client ENTITY_ACTION packet. */
    public enum PlayerAction {
        START_SNEAKING, STOP_SNEAKING, LEAVE_BED, START_SPRINTING, STOP_SPRINTING,
        START_RIDING_JUMP, STOP_RIDING_JUMP, OPEN_INVENTORY, START_FALL_FLYING
    }

    /** The parts of a tab list entry a PLAYER_INFO packet sets. */
    public enum PlayerInfoAction {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    /** The game mode as the protocol sends it. */
    public enum NativeGameMode {
        NOT_SET, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
    }

    /** An equipment slot of ENTITY_EQUIPMENT. */
    public enum ItemSlot {
        MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
    }
}
