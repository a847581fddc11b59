/*
 * Starts the plugin against a local service that counts requests, with settings that leave no API
 * key set, then joins an operator and a normal player. Only the operator gets the setup notice in
 * chat, and the service receives no request at all.
 */
package me.everyone.oculusai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import me.everyone.oculusai.network.ApiClientTest;
import standin.host.console.TestHost;

class SetupNoticeTest {

    @Test
    void staffAreToldOnJoinWhenNoApiKeyIsSetAndNothingIsSent() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = ApiClientTest.silentService(requests);
        try (TestHost host = TestHost.start(Path.of("target/classes"), ApiClientTest.settings(server, ""))) {
            host.run("join Steve op", "join Bob");
            assertNotNull(host.await("[chat Steve] OculusAI » No API key is set", 60));
            assertNotNull(host.await("[chat Steve] OculusAI » Get a key at https://", 1));
            assertFalse(host.output().stream().anyMatch(line -> line.startsWith("[chat Bob] OculusAI")));
            // A count of zero means nothing was sent to the service during startup or either join,
            // because there is no key to send with.
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
