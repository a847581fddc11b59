/*
 * Points the plugin's API client at a local HTTP server whose handler only counts requests and
 * never responds, with a 300 ms timeout. predict() waits at most two seconds on the future. So the
 * test shows that an unanswered call completes with null, marks the service unreachable, and is
 * logged only once across two calls.
 */
package me.everyone.oculusai.network;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.everyone.oculusai.OculusAI;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

/** The client against a service that takes requests and never answers them. */
public class ApiClientTest {

    public static HttpServer silentService(AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free loopback port, which settings() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler neither sends a response nor closes the exchange, so the client waits until
        // its own timeout.
        server.createContext("/", exchange -> requests.incrementAndGet());
        server.start();
        return server;
    }

    public static Map<String, Object> settings(HttpServer server, String key) {
        return Map.of("api.url", "http://127.0.0.1:" + server.getAddress().getPort(), "api.key", key, "api.timeout-ms", 300);
    }

    static ApiClient.Prediction predict(OculusAI plugin) throws Exception {
        return plugin.api().predict(UUID.randomUUID(), UUID.randomUUID(), Map.of("snap_ratio", 1.0), null, 0)
                .get(2, TimeUnit.SECONDS);
    }

    @Test
    void unansweredCallsTimeOutToNullAndAreLoggedOnce() throws Exception {
        HttpServer server = silentService(new AtomicInteger());
        try (TestHost host = TestHost.start(Path.of("target/classes"), settings(server, "key"))) {
            OculusAI plugin = (OculusAI) host.plugin();
            assertNull(predict(plugin));
            assertNull(predict(plugin));
            assertFalse(plugin.api().reachable());
            assertEquals(1, host.allOutput().stream().filter(l -> l.contains("predict failed (HttpTimeoutException")).count());
        } finally {
            server.stop(0);
        }
    }
}
