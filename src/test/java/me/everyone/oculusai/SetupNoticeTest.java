package me.everyone.oculusai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class SetupNoticeTest {

    @Test
    void staffAreToldOnJoinWhenNoApiKeyIsSet() throws Exception {
        try (TestHost host = TestHost.start(Path.of("target/classes"), Map.of("api.key", ""))) {
            host.run("join Steve op", "join Bob");
            assertNotNull(host.await("[chat Steve] OculusAI » No API key is set", 60));
            assertNotNull(host.await("[chat Steve] OculusAI » Get a key at https://", 1));
            assertFalse(host.output().stream().anyMatch(line -> line.startsWith("[chat Bob] OculusAI")));
        }
    }
}
