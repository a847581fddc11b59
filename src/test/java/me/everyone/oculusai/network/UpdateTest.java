/*
 * Runs oai update on a TestHost and follows the announcement. The op in chat and the console both
 * hear of the new build, and the download host is refused with a warning. Non-op Alex hears
 * nothing, and the menu's Updates item shows the build as available with nothing staged.
 */
package me.everyone.oculusai.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

/** Updates: the stand-in advertises 1.0.1 at a host that is not allowed for downloads. */
class UpdateTest {

    @Test
    void updateIsAnnouncedToStaffRefusedForItsHostAndShownOnTheDashboard() throws Exception {
        try (TestHost host = TestHost.start(Path.of("target/classes"))) {
            host.run("join Steve op", "join Alex", "oai update");
            assertNotNull(host.await("[console] OculusAI » Checking for updates", 0));
            assertNotNull(host.await("[chat Steve] OculusAI » A new build 1.0.1 is out (this server runs 1.0.0).", 40));
            assertNotNull(host.await("[console] OculusAI » A new build 1.0.1 is out", 20));
            assertNotNull(host.await("WARNING Refusing the update at https://downloads.oculusai.invalid/", 0));
            // Alex joined without op, so no plugin chat line may reach him.
            assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[chat Alex] OculusAI")));

            host.run("as Steve oai menu", "show Steve");
            assertNotNull(host.await(l -> l.contains("\"Updates\" lore: ") && l.endsWith("| 1.0.1 available | nothing staged"), 0));
        }
    }
}
