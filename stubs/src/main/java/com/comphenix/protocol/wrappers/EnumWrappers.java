// Stand-in for ProtocolLib's EnumWrappers: wrappers of Minecraft's packet enums.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {

    private EnumWrappers() {
    }

    public enum EntityUseAction { INTERACT, ATTACK, INTERACT_AT }

    public enum Hand { MAIN_HAND, OFF_HAND }

    /** Client ENTITY_ACTION actions (the host's `sprint` sends the sprint ones). */
    public enum PlayerAction { START_SPRINTING, STOP_SPRINTING }

    public enum PlayerInfoAction {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME
    }

    public enum NativeGameMode { NOT_SET, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    public enum ItemSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
}
