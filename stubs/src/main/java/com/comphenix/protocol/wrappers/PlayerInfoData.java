// Stand-in for ProtocolLib's PlayerInfoData: one tab list entry of a PLAYER_INFO packet.
package com.comphenix.protocol.wrappers;

import java.util.UUID;

public class PlayerInfoData {

    private final int latency;
    private final boolean listed;
    private final EnumWrappers.NativeGameMode gameMode;
    private final WrappedGameProfile profile;
    private final WrappedChatComponent displayName;

    /**
     * The profileId argument is dropped here, while ProtocolLib's class stores it.
     */
    public PlayerInfoData(UUID profileId, int latency, boolean listed,
                          EnumWrappers.NativeGameMode gameMode, WrappedGameProfile profile,
                          WrappedChatComponent displayName) {
        this.latency = latency;
        this.listed = listed;
        this.gameMode = gameMode;
        this.profile = profile;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "{" + profile.getName() + (displayName != null ? " display=\"" + displayName + "\"" : "")
                + " listed=" + listed + " mode=" + gameMode + " ping=" + latency + "}";
    }
}
