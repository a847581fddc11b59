/*
 * Toggles bypass from the console for online and offline players and checks the replies in order.
 * A player with the oculusai.bypass permission stays exempt after their toggle is cleared. A
 * bypass set in one run is still in force when a second host starts on the same folder.
 */
package me.everyone.oculusai.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.everyone.oculusai.OculusAI;
import standin.host.console.TestHost;

class BypassCommandTest {

    private static boolean bypassed(TestHost host, String name) {
        return host.call(() -> ((OculusAI) host.plugin()).bypass().isBypassed(host.server().findPlayer(name)));
    }

    private static List<String> replies(TestHost host) {
        // Keeps only console replies and cuts the 21-character prefix "[console] OculusAI » ", so
        // the assertions compare bare messages.
        return host.output().stream().filter(l -> l.startsWith("[console] OculusAI » ")).map(l -> l.substring(21)).toList();
    }

    @Test
    void bypassTogglesOnlineAndKnownOfflinePlayersAndSurvivesARestart(@TempDir Path folder) throws Exception {
        try (TestHost host = TestHost.start(Path.of("target/classes"), folder, Map.of())) {
            host.run("join Steve op", "join Bob", "oai bypass", "ai ignore Bob", "oai bypass Nobody");
            assertTrue(bypassed(host, "Bob"));
            host.call(() -> { host.server().findPlayer("Steve").setPermission("oculusai.bypass", true); return null; });
            // The first toggle adds Steve and the second removes him, but the permission granted
            // just before keeps him exempt, which the last reply reports.
            host.run("oai bypass Steve", "oai bypass Steve");
            assertTrue(bypassed(host, "Steve"), "the permission still exempts");
            assertEquals(List.of("Usage: /oai bypass <player>", "The anticheat now ignores Bob.",
                    "That player has never joined this server.", "The anticheat now ignores Steve.",
                    "The anticheat checks Steve again.",
                    "Steve still has the oculusai.bypass permission, so they stay exempt."), replies(host));
        }
        try (TestHost host = TestHost.start(Path.of("target/classes"), folder, Map.of())) {
            host.run("join Bob");
            assertTrue(bypassed(host, "Bob"), "kept in bypass.yml");
            // Bob is cleared while offline and by a lower-case name. After he rejoins he is
            // checked again, and the cleared state is what the replies and the final assertion
            // show.
            host.run("quit Bob", "oai bypass bob", "join Bob");
            assertEquals(List.of("The anticheat checks Bob again."), replies(host));
            assertFalse(bypassed(host, "Bob"));
        }
    }
}
