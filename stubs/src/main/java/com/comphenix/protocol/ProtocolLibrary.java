// Stand-in for ProtocolLib's ProtocolLibrary: hands out the host's manager (no network).
package com.comphenix.protocol;

import standin.host.console.HostProtocolManager;

public final class ProtocolLibrary {

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return HostProtocolManager.current();
    }
}
