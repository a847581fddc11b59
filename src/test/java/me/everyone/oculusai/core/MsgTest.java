/*
 * Pins Msg.parse, which turns tag markup into section-sign legacy codes, and Msg.fill, which swaps
 * %name% placeholders, against exact strings.
 */
package me.everyone.oculusai.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MsgTest {

    @Test
    void parseTurnsTagsIntoLegacyText() {
        // a colour ends bold in the client, so the separator is plain dark gray
        assertEquals("§7§l0.85 §8|", Msg.parse("<gray><bold>0.85 <dark_gray>|"));
        // A hex colour becomes §x, then each of its six digits lowercased behind its own section
        // sign.
        assertEquals("§x§3§8§b§d§f§8x", Msg.parse("<#38BDF8>x"));
        assertEquals("§7a §fb§r§7 c", Msg.parse("<gray>a <white>b</white> c"));
        assertEquals("§la§rb", Msg.parse("<bold>a</bold>b"));
        // Each letter gets its own step of the gradient: a takes the start red, c the end blue,
        // and b the midpoint 80 00 80.
        assertEquals("§7§x§f§f§0§0§0§0a§x§8§0§0§0§8§0b§x§0§0§0§0§f§fc§r§7!",
                Msg.parse("<gray><gradient:#ff0000:#0000ff>abc</gradient>!"));
        // Unknown tags such as <player>, and a bare <, stay as literal text.
        assertEquals("§e/oai bypass <player> a < b", Msg.parse("<yellow>/oai bypass <player> a < b"));
        assertEquals("<white> & x", Msg.parse("&lt;white&gt; & x"));
    }

    @Test
    void parsingParsedTextChangesNothing() {
        for (String text : new String[] {"<gray>a <white>b</white> c", "<gradient:#ff0000:#0000ff>ab</gradient>",
                "<bold>a</bold>b", "§x§3§8§b§d§f§8§lOculus §7<player>"}) {
            String once = Msg.parse(text);
            assertEquals(once, Msg.parse(once), text);
        }
    }

    @Test
    void fillReplacesKnownPlaceholdersOnce() {
        // Values go in once: the %count% inside the player value stays, as do 100% and the unknown
        // placeholder.
        assertEquals("a%count%b has 3, 100% %unknown%",
                Msg.fill("%player% has %count%, 100% %unknown%", Map.of("player", "a%count%b", "count", 3)));
        assertEquals("§fSteve $1 \\", Msg.parse("<white>%player%", Map.of("player", "Steve $1 \\")));
    }
}
