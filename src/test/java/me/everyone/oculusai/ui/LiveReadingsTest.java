/*
 * Checks the live readings a watcher sees while one player fights another or uses end crystals,
 * all driven by commands in a test host. /oai prob should show a reading on the action bar and a
 * display only the watcher gets. That display goes on "off", when the watched player quits, or
 * when a second watch replaces the first. /ai monitor should send one chat line per new reading
 * and none once toggled off. fightUntil, crystalsUntil, printed and show are shared helpers, and
 * other tests also use fightUntil and show.
 */
package me.everyone.oculusai.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.everyone.oculusai.OculusAI;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

/** Live readings (/oai prob and /ai monitor), read from Alex turning on Steve and hitting him. */
public class LiveReadingsTest {

    /**
     * A relative path, so the tests depend on the working directory being the project root.
     */
    static final Path CLASSES = Path.of("target/classes");

    /**
     * The attacker swings his aim about the yaw that faces the target and hits him every fourth
     * tick until done (at most 8 seconds).
     */
    public static void fightUntil(TestHost host, String attacker, String target, int yaw, BooleanSupplier done) {
        // Each tick aims at yaw + 25·sin(0.4i) + i mod 3 with pitch 10·cos(0.2i); for i = 1 that
        // is about yaw + 10.74 and pitch 9.80. Locale.ROOT keeps the decimal point a dot whatever
        // the default locale.
        for (int i = 0; i < 160; i++) {
            host.run(String.format(Locale.ROOT, "look %s %.2f %.2f", attacker,
                    yaw + 25 * Math.sin(i * 0.4) + i % 3, 10 * Math.cos(i * 0.2)));
            // On ticks 0, 4, 8 and so on, the aim snaps onto the target yaw at pitch 5 just before
            // the swing and attack, so the hits land between the sweeps.
            if (i % 4 == 0) host.run("look " + attacker + " " + yaw + " 5", "swing " + attacker, "attack " + attacker + " " + target);
            host.ticks(1);
            // Checked after the tick, so a reading made during that tick ends the loop at once.
            if (done.getAsBoolean()) return;
        }
        fail("no reading");
    }

    /** Carl, far from the others, places and breaks crystals (a totem in hand) until done. */
    static void crystalsUntil(TestHost host, BooleanSupplier done) {
        // Carl stands three blocks off a fresh obsidian base at 20 64 20, where each crystal is
        // placed.
        host.run("tp Carl world 20 65 18", "setblock 20 64 20 OBSIDIAN");
        for (int i = 0; i < 240; i++) {
            // Every 30 ticks, so eight crystals over the 240 ticks.
            if (i % 30 == 0) {
                // Slot 40 is the off-hand in Bukkit's player inventory numbering, so the totem
                // goes there and the crystal into the main hand.
                host.run("hold Carl TOTEM_OF_UNDYING 40", "hold Carl END_CRYSTAL", "use Carl 20 64 20");
                // Takes the last matching line over all output so far, not since the last
                // output(); get() throws if no crystal was reported.
                String placed = host.allOutput().stream().filter(l -> l.startsWith("[use Carl] end crystal")).reduce((a, b) -> b).get();
                // The number after "crystal " is the entity to hit: "... end crystal 57 ..." gives
                // "attack Carl 57".
                host.run("attack Carl " + placed.replaceAll(".*crystal (\\d+) .*", "$1"));
            }
            // The pitch cycles 0, 1, 2 so Carl's view changes every tick.
            host.run("look Carl 180 " + i % 3);
            host.ticks(1);
            if (done.getAsBoolean()) return;
        }
        fail("no crystal reading");
    }

    /** Whether a line printed since the last output() matches. */
    static boolean printed(TestHost host, String regex) {
        return host.await(l -> l.matches(regex), 0) != null;
    }

    /**
     * The caller owns the returned host and must close it; the tests here do so with
     * try-with-resources.
     */
    static TestHost fight(Map<String, Object> settings) throws Exception {
        TestHost host = TestHost.start(CLASSES, settings);
        host.run("join Steve op", "join Alex", "tp Alex world 0.5 64 2.5");
        return host;
    }

    static List<String> show(TestHost host, String... lines) {
        // Drains earlier lines first, so the result holds only what these commands printed.
        host.output();
        host.run(lines);
        return host.output();
    }

    static boolean any(List<String> lines, String start) {
        return lines.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void probShowsReadingsToTheWatcherAloneUntilOff() throws Exception {
        try (TestHost host = fight(Map.of())) {
            host.run("as Steve oai prob default Alex");
            assertNotNull(host.await("[chat Steve] OculusAI » Watching Alex", 0));
            // Yaw 180 turns Alex onto Steve; the loop ends once Steve's action bar shows Alex with
            // a number.
            fightUntil(host, "Alex", "Steve", 180, () -> printed(host, "\\[actionbar Steve] Alex \\| \\d.*"));
            // output() drains as well, so later checks see only lines printed after this one;
            // Alex, the watched player, must not be sent the display entity.
            assertFalse(any(host.output(), "[packet Alex] SPAWN_ENTITY"));
            host.run("show Steve", "show Alex");
            List<String> shown = host.output();
            assertTrue(shown.stream().anyMatch(l -> l.matches("\\[show Steve] display .*: \"Alex / p \\d.*")));
            assertFalse(any(shown, "[show Alex] display"));

            host.run("as Steve oai prob off", "wait 2", "show Steve");
            List<String> off = host.output();
            // Turning the watch off clears the action bar to empty text and destroys the display
            // entity on Steve's client.
            assertTrue(off.contains("[actionbar Steve] "));
            assertTrue(any(off, "[packet Steve] ENTITY_DESTROY"));
            assertFalse(any(off, "[show Steve] display"));
        }
    }

    @Test
    void watchEndsWithoutReadingsOnLeavingAndOnASecondWatch() throws Exception {
        try (TestHost host = fight(Map.of("display.hologram-seconds", 1))) {
            host.run("join Bob", "as Steve oai prob default Alex", "wait 3", "as Steve oai prob default Bob", "wait 3");
            List<String> shown = show(host, "show Steve");
            // Exactly one display: the watch on Bob replaced the one on Alex rather than adding a
            // second.
            assertEquals(1, shown.stream().filter(l -> l.startsWith("[show Steve] display")).count());
            assertTrue(shown.toString().contains(": \"Bob / "));

            // Quitting the watched player ends the watch even with no "off" command.
            host.run("quit Bob", "wait 2");
            assertFalse(any(show(host, "show Steve"), "[show Steve] display"));

            // A fresh watch shows a display again, and it is gone after the further wait with no
            // new readings.
            host.run("as Steve oai prob default Alex", "wait 10");
            assertTrue(any(show(host, "show Steve"), "[show Steve] display"));
            host.run("wait 20");
            assertFalse(any(show(host, "show Steve"), "[show Steve] display"));
        }
    }

    @Test
    void monitorSendsALineForEachNewReadingWhileOn() throws Exception {
        try (TestHost host = fight(Map.of())) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Carl", "as Steve ai monitor");
            assertNotNull(host.await("[chat Steve] OculusAI » Live feed on", 0));
            // Each helper returns as soon as a matching line appears, so both kinds of reading are
            // proved to reach the feed.
            fightUntil(host, "Alex", "Steve", 180, () -> printed(host, "\\[chat Steve] OculusAI » \\[Aim] Alex p \\d.*"));
            // Carl never lands a melee hit, yet each of his crystal readings is a line.
            crystalsUntil(host, () -> printed(host, "\\[chat Steve] OculusAI » \\[Crystal] Carl p \\d.*"));

            // Past the last window but within monitor.pvp-seconds: no new reading, no line.
            host.run("wait 60");
            // The sequence is read before the idle wait and again after, to prove no new reading
            // was made, not merely that no line was sent.
            long seen = host.call(() -> plugin.data().byName("Alex").readingSequence());
            assertFalse(show(host, "wait 20").toString().contains("[Aim]"));
            assertEquals(seen, host.call(() -> plugin.data().byName("Alex").readingSequence()));

            host.run("as Steve ai monitor");
            assertNotNull(host.await("[chat Steve] OculusAI » Live feed off", 0));
            host.output();
            // Needing more than seen + 1 forces at least two new readings while the feed is off,
            // and the crystal sequence must rise too, so silence comes from the toggle and not
            // from idleness.
            fightUntil(host, "Alex", "Steve", 180, () -> host.call(() -> plugin.data().byName("Alex").readingSequence()) > seen + 1);
            long crystals = host.call(() -> plugin.data().byName("Carl").crystal().reading().sequence());
            crystalsUntil(host, () -> host.call(() -> plugin.data().byName("Carl").crystal().reading().sequence()) > crystals);
            host.run("wait 5");
            String off = host.output().toString();
            // The collected output is passed as the failure message to show what leaked.
            assertFalse(off.contains("[Aim]") || off.contains("[Crystal]"), off);
        }
    }
}
