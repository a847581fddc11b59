/*
 * Tests that history.json and journal.json under plugins/OculusAI survive a restart and are
 * trimmed to their limits at start. Each test runs the plug-in in a test host over a temporary
 * server folder. The test then checks the data through the plug-in and also parses the raw JSON
 * with Gson. The first test fights in one host run, closes it, and starts a second run over the
 * same folder. The second test writes both files by hand before a single run and checks which
 * players and entries remain.
 */
package me.everyone.oculusai.storage;

import static me.everyone.oculusai.ui.LiveReadingsTest.fightUntil;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

import me.everyone.oculusai.OculusAI;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

/** History and journal: history.json and journal.json, kept within history.* and read back after a restart. */
class HistoryJournalTest {

    /**
     * A relative path, so it resolves against the working directory and the tests must run from
     * the project root.
     */
    static final Path CLASSES = Path.of("target/classes");

    static UUID uuid(String name) {
        // A name-based UUID built from the name's bytes, so the same name always gives the same
        // UUID; log() and entries() depend on this to match a seeded player.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    /** One player's entries in history.json, or null when he is not there. */
    static JsonArray entries(Path data, Object uuid) throws Exception {
        // Parses the whole file on each call and compares uuids as strings, so any object whose
        // toString is the UUID text will match.
        for (JsonElement log : JsonParser.parseString(Files.readString(data.resolve("history.json"))).getAsJsonArray()) {
            if (log.getAsJsonObject().get("uuid").getAsString().equals(uuid.toString())) return log.getAsJsonObject().getAsJsonArray("entries");
        }
        // Gives null rather than an empty array, so assertNull can tell a dropped player from one
        // who has no entries.
        return null;
    }

    @Test
    void fightIsKeptInHistoryAndJournalAcrossARestart() throws Exception {
        Path folder = Files.createTempDirectory("oculusai-history"), data = folder.resolve("plugins/OculusAI");
        UUID steve;
        try (TestHost host = TestHost.start(CLASSES, folder, Map.of())) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Steve", "join Alex", "tp Alex world 0.5 64 2.5");
            // Stops as soon as the journal holds an entry; fightUntil fails the test if that never
            // happens.
            fightUntil(host, "Steve", "Alex", 0, () -> !plugin.journal().entries().isEmpty());
            // Steve's UUID is read while the first host is still open, so his raw entries can be
            // found on disk later.
            steve = plugin.data().byName("Steve").uuid();
        }
        // Counted between the two runs, so this is exactly what the first run left on disk.
        int predictions = entries(data, steve).size();
        try (TestHost host = TestHost.start(CLASSES, folder, Map.of())) {
            OculusAI plugin = (OculusAI) host.plugin();
            JournalStore.Entry entry = plugin.journal().entries().get(0);
            assertTrue(entry.name().equals("Steve") && !entry.readings().isEmpty());
            // The note is only asserted after this host closes, so it must be on disk by then.
            plugin.history().note(uuid("Bob"), "Bob", "check-reach", "[reach] 3.4");
        }
        // An unchanged count shows the restart neither lost nor duplicated Steve's entries.
        assertTrue(predictions > 0 && predictions == entries(data, steve).size());
        assertEquals("[reach] 3.4", entries(data, uuid("Bob")).get(0).getAsJsonObject().get("text").getAsString());
    }

    /** A player as both files hold him. */
    static String log(String name, long... ats) {
        // The same record shape feeds both files: each timestamp becomes a "note" entry and the
        // last one becomes lastSeen, so log("Cat", t) gives one entry and lastSeen t.
        return "{\"uuid\":\"" + uuid(name) + "\",\"name\":\"" + name + "\",\"readings\":[],\"lastSeen\":" + ats[ats.length - 1] + ",\"entries\":["
                + Arrays.stream(ats).mapToObj(at -> "{\"at\":" + at + ",\"kind\":\"note\"}").collect(Collectors.joining(",")) + "]}";
    }

    /** Ann is past retention, Bob over history.keep, Dan the longest quiet beyond history.max-players. */
    @Test
    void storedFilesAreTrimmedToTheLimitsAtStart() throws Exception {
        Path folder = Files.createTempDirectory("oculusai-history"), data = Files.createDirectories(folder.resolve("plugins/OculusAI"));
        // "old" is two days back, past the one-day retention set below.
        long now = System.currentTimeMillis(), old = now - 2 * 86_400_000L;
        // Expected trace: Ann's only activity is old, so retention drops her. Bob's four entries
        // are cut to history.keep 2, keeping now-4000 and now-3000. Dan, Bob and Cat then exceed
        // max-players 2, and Dan, quiet longest at now-6000, goes.
        String players = "[" + String.join(",", log("Ann", old), log("Dan", now - 6000), log("Bob", old, now - 5000, now - 4000, now - 3000),
                log("Cat", now - 2000)) + "]";
        Files.writeString(data.resolve("history.json"), players);
        Files.writeString(data.resolve("journal.json"), players);
        try (TestHost host = TestHost.start(CLASSES, folder, Map.of("history.keep", 2, "history.max-players", 2, "history.retention-days", 1))) {
            OculusAI plugin = (OculusAI) host.plugin();
            // The journal lists the most recently seen player first: Cat at now-2000, then Bob at
            // now-3000.
            assertEquals(List.of("Cat", "Bob"), plugin.journal().entries().stream().map(JournalStore.Entry::name).toList());
        }
        assertNull(entries(data, uuid("Ann")));
        assertNull(entries(data, uuid("Dan")));
        assertEquals(1, entries(data, uuid("Cat")).size());
        JsonArray bob = entries(data, uuid("Bob"));
        assertEquals(2, bob.size());
        // The kept entries stay oldest first, so the first is now-4000.
        assertEquals(now - 4000, bob.get(0).getAsJsonObject().get("at").getAsLong());
    }
}
