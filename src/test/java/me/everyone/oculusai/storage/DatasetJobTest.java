/*
 * Drives the aim dataset commands under /ai ml data on a TestHost, checking their console replies
 * and the upload queue's files. host() joins Steve and Alex next to each other and waits for the
 * service to be reachable. fightUntil from LiveReadingsTest makes them fight, and expect matches
 * replies. The tests cover recording, stopping and roster edits, and a capture held in unsent/
 * while the service is down and sent once it is back. They also cover a refused batch moved to
 * unsent/rejected/ with its reason.
 */
package me.everyone.oculusai.storage;

import static me.everyone.oculusai.ui.LiveReadingsTest.fightUntil;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.network.UploadQueue;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;
import standin.service.ServiceStandin;

/** The aim dataset (/ai ml data), and the durable upload queue it sends through. */
class DatasetJobTest {

    static TestHost host(Map<String, Object> settings) throws Exception {
        TestHost host = TestHost.start(Path.of("target/classes"), settings);
        host.run("join Steve", "join Alex", "tp Alex world 0.5 64 2.5");
        // Each test starts only after the service has been reported reachable.
        assertNotNull(host.await("service reachable", 100));
        return host;
    }

    /** Waits for a reply (a regular expression) to the console. */
    static void expect(TestHost host, String regex) {
        assertNotNull(host.await(l -> l.matches("\\[console] OculusAI » " + regex), 40), regex);
    }

    @Test
    void recordingShowsProgressAndStopStoresEachSession() throws Exception {
        try (TestHost host = host(Map.of("recording.progress-seconds", 1))) {
            // train with no mode records as both, so stopping saves an old and a new session for
            // Steve.
            host.run("ai ml data add cheater Steve", "ai ml data train");
            expect(host, "Recording 1 player\\(s\\) as both\\..*");
            fightUntil(host, "Steve", "Alex", 0, () -> host.await(l -> l.matches(".* Recording Steve \\(cheater\\): [1-9]\\d* windows"), 0) != null);
            host.run("ai ml data stop");
            expect(host, "Steve \\(old\\): [1-9]\\d* windows saved\\.");
            expect(host, "Steve \\(new\\): [1-9]\\d* windows saved\\.");

            // An unknown mode prints the usage, and delete removes the windows just stored under
            // cheater.
            host.run("ai ml data train auto", "ai ml data train nonsense", "ai ml data stop", "ai ml data delete cheater Steve");
            expect(host, "Recording 1 player\\(s\\) as new \\(auto\\)\\..*");
            expect(host, "Usage: /ai ml data train \\[both\\|old\\|new\\|auto]");
            expect(host, "Deleted [1-9]\\d* stored cheater windows for Steve\\.");
            host.output();
            // Roster names match regardless of case: steve and STEVE both reach Steve, who is
            // listed in his own case with 0 legit windows.
            host.run("ai ml data add legit steve", "ai ml data list");
            assertEquals(List.of("[console]  - Steve - legit - 0 windows"), host.output().stream().filter(l -> l.contains(" - Steve")).toList());
            host.run("ai ml data rem STEVE", "ai ml data list");
            expect(host, "Removed Steve from the roster\\.");
            expect(host, "Roster is empty\\.");
        }
    }

    @Test
    void captureWaitsInUnsentWhileTheServiceIsDownAndIsSentOnceItIsBack() throws Exception {
        try (TestHost host = host(Map.of())) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("ai ml data add legit Steve", "ai ml data train old");
            // Fights until Steve has recorded at least one window, counted on the server thread.
            fightUntil(host, "Steve", "Alex", 0, () -> host.call(() -> plugin.data().byName("Steve").recordedCount()) > 0);
            // With the service stopped, stopping the recording is refused and the session lands in
            // unsent/ as a single JSON file.
            host.service().stop();
            host.run("ai ml data stop");
            expect(host, "Steve: the service refused the session\\.");
            Path unsent = host.folder().resolve("plugins/OculusAI/unsent");
            assertEquals(1, jsons(unsent).size());

            // A new service on the old port lets the queue resend; once the held capture is
            // reported, unsent/ holds no JSON.
            ServiceStandin back = ServiceStandin.start(host.service().port(), Files.createTempDirectory("svc"), null, null, null, null, null);
            try {
                assertNotNull(host.await("Held capture for Steve", 200));
                assertEquals(List.of(), jsons(unsent));
            } finally {
                back.stop();
            }
        }
    }

    /** A 4xx is final: the batch is not retried but kept in unsent/rejected/ with the service's reason. */
    @Test
    void refusedBatchMovesToRejectedWithItsReason() throws Exception {
        try (TestHost host = host(Map.of())) {
            OculusAI plugin = (OculusAI) host.plugin();
            String uuid = UUID.randomUUID().toString();
            // The label maybe is unknown to the service, which answers 400; submit then completes
            // with null.
            var batch = new UploadQueue.Batch("maybe", "Steve", uuid, List.of("a"), List.of(new double[] {1}), true, "manual", uuid, null, 6);
            assertNull(plugin.uploads().submit(batch).get());
            Path rejected = host.folder().resolve("plugins/OculusAI/unsent/rejected");
            Path file = jsons(rejected).get(0);
            assertEquals("HTTP 400: unknown label: maybe", Files.readString(Path.of(file + ".reason.txt")));
            // Nothing stays queued, and no JSON is left in unsent/ itself.
            assertEquals(0, plugin.uploads().size());
            assertEquals(List.of(), jsons(rejected.getParent()));
        }
    }

    static List<Path> jsons(Path folder) throws Exception {
        // Files.list must be closed, hence the try-with-resources. Only .json files count, so the
        // .reason.txt beside a rejected batch is ignored.
        try (var files = Files.list(folder)) {
            return files.filter(f -> f.toString().endsWith(".json")).toList();
        }
    }
}
