/*
 * Tests the /ai ml sub-commands for crystal recording, dataset type and model choice against a
 * reachable service. host waits until the join reports the service reachable and then drops the
 * output so far. expect runs one command, waits for each reply in turn, then drops what was
 * printed.
 */
package me.everyone.oculusai.command;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

/** /ai ml crystal, /ai ml datatype and /ai ml change. */
class MlCommandTest {

    static TestHost host() throws Exception {
        TestHost host = TestHost.start(Path.of("target/classes"));
        host.run("join Steve");
        assertNotNull(host.await("service reachable", 100));
        host.output();
        return host;
    }

    static void expect(TestHost host, String line, String... replies) {
        host.run(line);
        for (String reply : replies) assertNotNull(host.await("OculusAI » " + reply, 40), line + " -> " + reply);
        host.output();
    }

    /** A crystal window is the 30 rotation samples around a placement, sent on stop. */
    @Test
    void crystalRecordingOfAPlacementIsSentOnStop() throws Exception {
        try (TestHost host = host()) {
            expect(host, "ai ml crystal add cheater Steve", "Signed up Steve as cheater for crystal data.");
            expect(host, "ai ml crystal train", "Recording crystal PvP of 1 player(s).");
            host.run("setblock 0 63 3 OBSIDIAN", "hold Steve END_CRYSTAL");
            // Steve's yaw steps one degree per tick for 40 ticks, and the crystal is placed at
            // tick 25, so there are samples on both sides of the placement for the 30-sample
            // window.
            for (int i = 0; i < 40; i++) {
                host.run("look Steve " + i + " 40");
                if (i == 25) host.run("use Steve 0 63 3");
                host.ticks(1);
            }
            expect(host, "ai ml crystal list", " - Steve - cheater - 1");
            expect(host, "ai ml crystal stop", "Steve: 1 crystal windows saved.");
            expect(host, "ai ml crystal rem Steve", "Removed Steve from the crystal roster.");
        }
    }

    @Test
    void datatypeIsSavedAndChangeRefusesTheLockedModel() throws Exception {
        try (TestHost host = host()) {
            expect(host, "ai ml datatype crystal", "Dataset type: crystal");
            // The datatype is checked in the saved config.yml as well as in the reply.
            assertTrue(Files.readString(host.folder().resolve("plugins/OculusAI/config.yml")).contains("datatype: crystal"));
            expect(host, "ai ml datatype bogus", "Usage: /ai ml datatype default|crystal|both");
            // After datatype crystal, data list shows the crystal roster, which is empty on this
            // fresh host.
            expect(host, "ai ml data list", "The crystal roster is empty.");

            expect(host, "ai ml change", "Active: standard. Allowed: standard, precise, pro");
            // pro is among the allowed names yet is refused as locked, while precise switches.
            expect(host, "ai ml change pro", "This model is locked by the server plan.");
            expect(host, "ai ml change precise", "Active model: precise");
        }
    }
}
