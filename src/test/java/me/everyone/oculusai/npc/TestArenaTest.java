/*
 * Exercises the practice arena world oculusai_test on a TestHost, with the sidebar redrawn every
 * 10 ticks, by reading the packet lines printed for Steve. The first test covers landing on the
 * spawn, and seeing the bots only while in that world. The second shows the sidebar reading
 * filling in during a fight, and the third shows hits judged by the hitbox check, with only the
 * mortal Bot 2 dying and respawning. The last keeps obsidian inside the Crystal Lab and clears the
 * lab once nobody is in the arena.
 */
package me.everyone.oculusai.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import me.everyone.oculusai.OculusAI;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class TestArenaTest {

    private static final String SPAWN = "[show Steve] at oculusai_test 1024.50 -60.00 1051.50";

    /** The arena, its sidebar redrawn every 10 ticks so a new reading shows within half a second. */
    private static TestHost arena() throws Exception {
        return TestHost.start(Path.of("target/classes"),
                Map.of("test-server.enabled", true, "test-server.scoreboard-refresh-ticks", 10));
    }

    private static String output(TestHost host) {
        return String.join("\n", host.output());
    }

    private static long count(String output, String text) {
        // Counts matching lines, so each packet line counts once.
        return output.lines().filter(line -> line.contains(text)).count();
    }

    @Test
    void joiningPlayerLandsOnTheSpawnAndSeesTheNpcsWhileInTheArena() throws Exception {
        try (TestHost host = arena()) {
            // Twenty ticks give Bot 1 time to strafe, which the move-packet check below needs.
            host.run("join Steve", "wait 20", "show Steve");
            String seen = output(host);
            assertTrue(seen.contains(SPAWN), seen);
            assertTrue(seen.contains("display=\"[BOT] Bot 1 (endless)\""), seen);
            // Entity id 1000000001 is Bot 1 and 1000000002 is Bot 2, as the later lines use them.
            assertTrue(seen.contains("SPAWN_ENTITY id=1000000001 "), seen);
            assertTrue(seen.contains("ENTITY_EQUIPMENT id=1000000001 slots=[MAINHAND=ItemStack{IRON_SWORD"), seen);
            // Bot 1 strafes; Bot 2 stands still.
            assertTrue(seen.contains("REL_ENTITY_MOVE id=1000000001 "), seen);
            assertFalse(seen.contains("REL_ENTITY_MOVE id=1000000002 "), seen);
            TestServer arena = ((OculusAI) host.plugin()).testServer();
            UUID steve = host.server().findPlayer("Steve").getUniqueId();
            // The service's arena model reads the per-tick channels.
            assertTrue(host.call(() -> arena.arenaWantsTicks(steve)));

            // Leaving for the main world destroys the bot for Steve and ends the per-tick
            // channels.
            host.run("tp Steve world", "wait 2");
            assertTrue(output(host).contains("ENTITY_DESTROY ids=[1000000001]"));
            assertFalse(host.call(() -> arena.arenaWantsTicks(steve)));
            // Entering the arena anywhere puts him back on the spawn.
            host.run("tp Steve oculusai_test 1000 -60 1000", "wait 2", "show Steve");
            assertTrue(output(host).contains(SPAWN));
        }
    }

    @Test
    void sidebarShowsTheReadingsAsTheyCome() throws Exception {
        try (TestHost host = arena()) {
            host.run("join Steve", "wait 5", "show Steve");
            // Before any reading, the sidebar shows p followed by a dash.
            assertTrue(output(host).contains("[show Steve]   p - "));
            // Six blocks east of the endless Bot 1, which strafes 2 blocks: always within reach and aim.
            host.run("move Steve 1014.5 -60 1002.5 90 0");
            for (int tick = 0; tick < 60; tick++) {
                // For sixty ticks, yaw wobbles within 4 degrees of 90 and pitch within 1, with an
                // attack on every eighth tick.
                host.run("look Steve " + (90 + 4 * Math.sin(tick / 3.0)) + " " + Math.cos(tick / 4.0), "wait 1");
                if (tick % 8 == 0) host.run("attack Steve 1000000001");
            }
            // wait 10 covers one sidebar redraw, after which p is followed by a digit.
            host.run("wait 10", "show Steve");
            assertTrue(output(host).matches("(?s).*\\[show Steve] {3}p \\d.*"));
        }
    }

    @Test
    void hitsPlayTheHurtUnlessCancelledAndOnlyTheMortalNpcDiesAndComesBack() throws Exception {
        try (TestHost host = arena()) {
            // Steve is not an op: the hitbox check judges his hits. He looks east, away from Bot 1.
            host.run("join Steve", "wait 5", "move Steve 1014.5 -60 1002.5 -90 0", "wait 2");
            // Drops the join lines so the counts below see only these hits.
            host.output();
            for (int i = 0; i < 3; i++) host.run("attack Steve 1000000001", "wait 2");
            String away = output(host);
            // The third miss in a row confirms the check, which cancels that hit: two flashes only.
            assertTrue(away.contains("cancelled by a packet listener"), away);
            assertEquals(2, count(away, "HURT_ANIMATION id=1000000001"), away);

            // Facing yaw 90 toward Bot 1, all five hits flash, and Bot 1, being endless, never
            // gets a death status.
            host.run("look Steve 90 0");
            for (int i = 0; i < 5; i++) host.run("attack Steve 1000000001", "wait 2");
            String endless = output(host);
            assertEquals(5, count(endless, "HURT_ANIMATION id=1000000001"), endless);
            assertFalse(endless.contains("ENTITY_STATUS id=1000000001"), endless);

            // Next to Bot 2, four hits kill it: status 3 appears, then it is destroyed and spawned
            // again within the waits.
            host.run("move Steve 1010.5 -60 1019.5 90 0", "wait 2");
            for (int i = 0; i < 4; i++) host.run("attack Steve 1000000002", "wait 2");
            assertTrue(output(host).contains("ENTITY_STATUS id=1000000002 status=3"));
            assertNotNull(host.await("ENTITY_DESTROY ids=[1000000002]", 20));
            assertNotNull(host.await("SPAWN_ENTITY id=1000000002 ", 65));
        }
    }

    @Test
    void obsidianGoesOnlyInTheCrystalLabWhichIsClearedWhenTheArenaEmpties() throws Exception {
        try (TestHost host = arena()) {
            // The lab spans x 995..1011, z 1033..1048 and the six blocks above the floor at -61.
            host.run("join Steve", "join Alex", "wait 5", "move Steve 1003.5 -60 1045.5",
                    "hold Steve OBSIDIAN", "setblock 1003 -55 1046 STONE oculusai_test",
                    "use Steve 1003 -61 1044", "use Steve 1003 -61 1049", "use Steve 1003 -55 1046");
            // The floor click at y -61 places at -60 inside the lab. z 1049 lies past the lab's
            // 1048, and a click on the stone at -55 would place above the six-block height, so
            // those two are cancelled.
            String placed = output(host);
            assertTrue(placed.contains("[use Steve] placed OBSIDIAN at 1003 -60 1044"), placed);
            assertEquals(2, count(placed, "[use Steve] placing OBSIDIAN cancelled by a plug-in"), placed);
            assertTrue(placed.contains("[chat Steve] OculusAI » Obsidian can only be placed in the Crystal Lab."));

            // With Alex still in the arena, the obsidian stays after Steve quits; once Alex leaves
            // too, the lab is cleared.
            host.run("quit Steve", "wait 2");
            assertEquals(Material.OBSIDIAN, host.call(() -> labBlock(host)));
            host.run("tp Alex world", "wait 2");
            assertEquals(Material.AIR, host.call(() -> labBlock(host)));
        }
    }

    /**
     * Reads the block placed in the lab; callers run it on the server thread through call().
     */
    private static Material labBlock(TestHost host) {
        return host.server().getWorld("oculusai_test").getBlockAt(1003, -60, 1044).getType();
    }
}
