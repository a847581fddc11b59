/*
 * Starts the plugin with the test server enabled and checks that the startup banner ends with the
 * plugin version, the paper flavour and the service URL. It then closes the host and checks that
 * the plugin is disabled and that no SEVERE line was logged.
 */
package me.everyone.oculusai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class StartStopTest {

    /** The banner comes only after every service enabled; a failed disable logs SEVERE. */
    @Test
    void startEnablesEveryServiceAndStopDisablesThem() throws Exception {
        TestHost host = TestHost.start(Path.of("target/classes"), Map.of("test-server.enabled", true));
        try {
            String banner = host.await("AI anticheat", 0);
            assertTrue(banner.endsWith("| v" + host.plugin().getDescription().getVersion()
                    + " (paper) | service " + host.service().url()), banner);
        } finally {
            host.close();
        }
        // These checks run after close, so the state and the output cover the whole disable.
        assertFalse(host.plugin().isEnabled());
        String all = String.join("\n", host.output());
        assertFalse(all.contains("SEVERE"), all);
    }
}
