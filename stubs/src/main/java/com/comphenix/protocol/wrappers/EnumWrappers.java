// Stand-in for ProtocolLib's EnumWrappers: wrappers of Minecraft's packet enums.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {

    private EnumWrappers() {
    }

    public enum EntityUseAction { ATTACK }

    public enum Hand { MAIN_HAND }

    /** Client ENTITY_ACTION actions (the host's `sprint` sends the sprint ones). */
    public enum PlayerAction { START_SPRINTING, STOP_SPRINTING }

    public enum PlayerInfoAction {
        ADD_PLAYER, UPDATE_LISTED, UPDATE_DISPLAY_NAME
    }

    public enum NativeGameMode { SURVIVAL }

    public enum ItemSlot { MAINHAND }
}
