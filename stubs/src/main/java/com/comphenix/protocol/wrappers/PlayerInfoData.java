// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.PlayerInfoData: one entry of a player
// info (tab list) packet.
package com.comphenix.protocol.wrappers;

import java.util.UUID;

/** One tab list entry. */
public class PlayerInfoData {

    private final UUID profileId;
    private final int latency;
    private final boolean listed;
    private final EnumWrappers.NativeGameMode gameMode;
    private final WrappedGameProfile profile;
    private final WrappedChatComponent displayName;

    /** The 1.19.3+ entry. */
    public PlayerInfoData(UUID profileId, int latency, boolean listed,
                          EnumWrappers.NativeGameMode gameMode, WrappedGameProfile profile,
                          WrappedChatComponent displayName) {
        this.profileId = profileId;
        this.latency = latency;
        this.listed = listed;
        this.gameMode = gameMode;
        this.profile = profile;
        this.displayName = displayName;
    }

    /** The older entry, listed. */
    public PlayerInfoData(WrappedGameProfile profile, int latency,
                          EnumWrappers.NativeGameMode gameMode, WrappedChatComponent displayName) {
        this(profile == null ? null : profile.getUUID(), latency, true, gameMode, profile,
                displayName);
    }

    public UUID getProfileId() {
        return profileId;
    }

    public int getLatency() {
        return latency;
    }

    public boolean isListed() {
        return listed;
    }

    public EnumWrappers.NativeGameMode getGameMode() {
        return gameMode;
    }

    public WrappedGameProfile getProfile() {
        return profile;
    }

    public WrappedChatComponent getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "{" + (profile != null ? profile.getName() : profileId)
                + (displayName != null ? " display=\"" + displayName + "§r\"" : "")
                + " listed=" + listed + " mode=" + gameMode + " ping=" + latency + "}";
    }
}
