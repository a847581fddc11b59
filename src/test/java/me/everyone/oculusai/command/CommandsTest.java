/*
 * Runs /oai from the console and from players to check the help list, refusals, unknown names,
 * command and sub-command names in any case, an alias, and tab completion. Completion is filtered
 * by what each sender may use. Output lines are matched against exact chat and console text.
 */
package me.everyone.oculusai.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class CommandsTest {

    @Test
    void commandListsRefusesAndDispatchesByNameOrAlias() throws Exception {
        try (TestHost host = TestHost.start(Path.of("target/classes"))) {
            host.run("join Steve op", "join Bob", "oai");
            String console = String.join("\n", host.output());
            assertTrue(console.contains("[console]  /oai bypass <player> - Turn the anticheat"), console);
            assertFalse(console.contains("/oai menu"), "player-only commands are not listed to the console");
            // Each command gives one of the expected lines below, in order. Steve's bare ai shows
            // help, NoSuch is unknown, Bob lacks permission and menu is refused to the console.
            // OCULUSAI Ignore matches regardless of case, watch runs monitor, and p names an
            // offline player.
            host.run("as Steve ai", "oai NoSuch", "as Bob oai bypass Steve", "oai menu",
                    "as Steve OCULUSAI Ignore Bob", "as Steve oai watch", "as Steve oai p default Nobody");
            List<String> expected = List.of(
                    "[chat Steve]  /oai menu [dashboard|journal|checks|settings|sessions] - Open a menu.",
                    "[console] OculusAI » Unknown command NoSuch. Type /oai for the list.",
                    "[chat Bob] OculusAI » You do not have permission to do that.",
                    "[console] OculusAI » Only a player in game can use menu.",
                    "[chat Steve] OculusAI » The anticheat now ignores Bob.",
                    // "watch" is an alias of monitor
                    "[chat Steve] OculusAI » Live feed on",
                    "[chat Steve] OculusAI » That player is not online.");
            String lines = String.join("\n", host.output());
            // Each line is searched for anywhere in the output, so order and extra lines do not
            // matter.
            for (String line : expected) assertTrue(lines.contains(line), line + " missing in\n" + lines);
        }
    }

    @Test
    void completionOffersWhatTheSenderMayUseThenTheSubCommandsWords() throws Exception {
        try (TestHost host = TestHost.start(Path.of("target/classes"))) {
            host.run("join Steve op", "join Bob", "complete Steve oai b", "complete Bob ai ",
                    "complete console oai ", "complete Steve oai IGNORE b", "complete Bob oai bypass ");
            // Bob, not an operator, is offered only ml. The console gets bypass, math, ml, monitor
            // and update, and IGNORE b completes to Bob.
            List<String> offered = host.output().stream().filter(l -> l.startsWith("[complete")).toList();
            assertEquals(List.of("[complete Steve] bypass", "[complete Bob] ml",
                    "[complete CONSOLE] bypass math ml monitor update", "[complete Steve] Bob"), offered.subList(0, 4));
            // The fifth entry comes from Bob completing a bypass player name. It must name no
            // player, since Bob may not use bypass.
            assertFalse(offered.get(4).contains("Steve"), "no names from a command Bob may not use");
        }
    }
}
