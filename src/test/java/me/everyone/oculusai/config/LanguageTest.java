/*
 * Checks message lookup with a German language file that defines only command.unknown. That key
 * renders from the file, while the never-joined message it lacks falls back to the English text.
 */
package me.everyone.oculusai.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.console.TestHost;

class LanguageTest {

    @Test
    void missingKeysFallBackToEnglishThenToTheKey(@TempDir Path folder) throws Exception {
        Path own = Files.createDirectories(folder.resolve("plugins/OculusAI/lang")).resolve("de.yml");
        Files.writeString(own, "command:\n  unknown: \"<white>Unbekannt: %value%\"\n");
        try (TestHost host = TestHost.start(Path.of("target/classes"), folder, Map.of("language", "de"))) {
            // An unknown subcommand needs the German key; bypass on a name never seen needs a key
            // the file leaves out.
            host.run("oai nosuch", "oai bypass Nobody");
            assertNotNull(host.await("[console] OculusAI » Unbekannt: nosuch", 0));
            assertNotNull(host.await("[console] OculusAI » That player has never joined this server.", 0));
        }
    }
}
