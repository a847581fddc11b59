// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary: the static entry point that
// hands out the protocol manager. The stand-in host installs its own manager (HostProtocolManager),
// which runs listeners and records sent packets on the player instead of touching a network.
package com.comphenix.protocol;

import standin.host.console.HostProtocolManager;

/** The static entry point to the protocol manager. */
public final class ProtocolLibrary {

    private ProtocolLibrary() {
    }

    /** The manager of the running host. */
    public static ProtocolManager getProtocolManager() {
        return HostProtocolManager.current();
    }
}
