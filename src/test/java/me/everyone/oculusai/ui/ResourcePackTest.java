/*
 * Checks how the resource pack is offered and how its glyphs show, all in a test host. In the test
 * arena, the offer must come after a delay, and the pack fetched from the offered URL must match
 * the offered SHA-1. The glyphs appear in the sidebar and the bot display only while the client
 * reports the pack loaded. When the server itself delivers the pack, that status still counts.
 * Outside the arena an offer goes out only when resource-pack.send-to is "all".
 */
package me.everyone.oculusai.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class ResourcePackTest {

    private static final Path PLUGIN = Path.of("target/classes");

    /**
     * Joins the drained lines into one string, so contains can match across them.
     */
    private static String output(TestHost host) {
        return String.join("\n", host.output());
    }

    @Test
    void packOfferedInTheArenaAfterASecondAndLoadingItShowsTheGlyphs() throws Exception {
        try (TestHost host = TestHost.start(PLUGIN, Map.of("test-server.enabled", true))) {
            host.run("join Steve", "wait 15");
            // No offer yet after the first wait; the await below then finds it within the next 10.
            assertFalse(output(host).contains("[pack Steve]"));
            String offer = host.await("[pack Steve] http", 10);
            assertNotNull(offer);
            // "[pack Steve] <url> <sha1>": the pack served there is the one whose hash was offered.
            String[] parts = offer.split(" ");
            // A real HTTP GET to the offered URL; parts[0] and parts[1] are "[pack" and "Steve]",
            // so the URL is parts[2] and the hash parts[3].
            byte[] pack = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(parts[2])).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            // The digest is formatted as lowercase hex to compare with the offered hash string.
            assertEquals(parts[3], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pack)));
            host.run("show Steve");
            // Before any status arrives, the logo glyph must not be shown.
            assertFalse(output(host).contains(ResourcePack.LOGO));

            host.run("pack Steve SUCCESSFULLY_LOADED", "wait 2", "show Steve");
            String loaded = output(host);
            assertTrue(loaded.contains("display=\"" + ResourcePack.BOT + " Bot 1 (endless)\""), loaded);
            assertTrue(loaded.contains("[show Steve] sidebar \"" + ResourcePack.LOGO), loaded);
            // A later DECLINED status takes the glyphs away again, so only the latest status
            // counts.
            host.run("pack Steve DECLINED", "wait 2", "show Steve");
            assertFalse(output(host).contains(ResourcePack.LOGO));
        }
    }

    /** The server itself sends the pack, under its own id, and its status still opens the gate. */
    @Test
    void vanillaDeliveredPackStatusShowsTheLogo() throws Exception {
        try (TestHost host = TestHost.start(PLUGIN, Map.of("test-server.enabled", true, "resource-pack.vanilla-delivery", true))) {
            host.run("join Steve", "wait 30", "pack Steve SUCCESSFULLY_LOADED", "wait 2", "show Steve");
            String shown = output(host);
            // With vanilla delivery, the plug-in sends no URL offer of its own.
            assertFalse(shown.contains("[pack Steve] http"), shown);
            assertTrue(shown.contains("[show Steve] sidebar \"" + ResourcePack.LOGO), shown);
        }
    }

    @Test
    void packOfferedOutsideTheArenaOnlyWhenSentToAll() throws Exception {
        for (String sendTo : List.of("arena", "all")) {
            try (TestHost host = TestHost.start(PLUGIN, Map.of("resource-pack.send-to", sendTo))) {
                host.run("join Steve");
                // An offer must arrive within the await exactly when send-to is "all"; the value
                // is passed as the failure message.
                assertEquals(sendTo.equals("all"), host.await("[pack Steve]", 30) != null, sendTo);
            }
        }
    }
}
