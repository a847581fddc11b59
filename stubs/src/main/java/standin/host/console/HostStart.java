// Stand-in host: the start shared by Main and TestHost: the service stand-in on 127.0.0.1, the
// plug-in's config.yml pointed at it, the server with its world "world", the plug-in enabled.
package standin.host.console;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.bukkit.WorldCreator;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.host.HostServer;
import standin.service.ServiceStandin;

public final class HostStart {

    /** The service stand-in takes any non-blank key: there are no accounts. */
    static final String STANDIN_KEY = "standin-local-key";

    public record Started(HostServer server, ServiceStandin service, Plugin plugin, Console console) {}

    private HostStart() {
    }

    /**
     * @param plugin      the plug-in jar (copied into plugins/), or a classes folder (tests)
     * @param servicePort 0 for a free one
     * @param newestBuild advertised as the newest build; null for one patch above the plug-in's
     * @param settings    config.yml values by dotted key, set before enable (tests)
     */
    public static Started start(Path folder, Path plugin, int servicePort, String newestBuild,
                                Map<String, ?> settings, Consumer<String> output) throws Exception {
        Path load = plugin;
        if (Files.isRegularFile(plugin)) {
            load = Files.createDirectories(folder.resolve("plugins")).resolve("OculusAI.jar");
            if (!Files.exists(load) || !Files.isSameFile(plugin, load)) Files.copy(plugin, load, StandardCopyOption.REPLACE_EXISTING);
        }
        String newest = newestBuild;
        Matcher v = Pattern.compile("(?m)^version=(.*?)(\\d+)([^\\d\\n]*)$").matcher(read(plugin, "build.properties"));
        if (newest == null && v.find()) newest = v.group(1) + (Long.parseLong(v.group(2)) + 1) + v.group(3);
        // The advertised download is never fetched: its host is not one the Updater allows, so
        // staff see the refusal a build from elsewhere gets. Its digest is the plug-in's own.
        byte[] bytes = Files.readAllBytes(Files.isRegularFile(plugin) ? plugin : plugin.resolve("plugin.yml"));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        boolean offer = newest != null;
        ServiceStandin service = ServiceStandin.start(servicePort, folder.resolve("service"), newest,
                offer ? "https://downloads.oculusai.invalid/OculusAI-" + newest + ".jar" : "", offer ? sha : "",
                offer ? "Stand-in build " + newest : "", plugin);
        service.output(output);
        output.accept("[host] service stand-in at " + service.url() + (offer ? ", advertising build " + newest : ""));
        writeConfig(folder.resolve("plugins/OculusAI/config.yml"), plugin, service.url(), settings, output);

        HostProtocolManager.reset();
        PacketFlows.install();
        HostServer server = new HostServer(folder.toFile());
        server.setOutput(output);
        server.createWorld(new WorldCreator("world"));
        Plugin loaded = server.loadPlugin(load.toFile());
        server.enablePlugin(loaded);
        return new Started(server, service, loaded, new Console(server, service));
    }

    /**
     * First start: the plug-in's own config.yml with `url: ""` and `key: ""` under `api:` set to
     * the stand-in. Later: kept, but an api.url at 127.0.0.1 follows the stand-in's port.
     */
    @SuppressWarnings("unchecked")
    private static void writeConfig(Path config, Path plugin, String url, Map<String, ?> settings,
                                    Consumer<String> output) throws IOException {
        String text = Files.exists(config) ? Files.readString(config) : read(plugin, "config.yml");
        String done = text.replaceAll("(?m)^(api:(?:\\n(?:  .*|\\s*))*?\\n  url: )(\"\"|\"http://127\\.0\\.0\\.1:\\d+\")",
                "$1\"" + url + "\"");
        if (!Files.exists(config)) {
            done = done.replaceFirst("(?m)^(api:(?:\\n(?:  .*|\\s*))*?\\n  key: )\"\"", "$1\"" + STANDIN_KEY + "\"");
        }
        if (!done.equals(text)) output.accept("[host] " + config + ": api.url " + url);
        if (!settings.isEmpty()) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Yaml yaml = new Yaml(options);
            Map<String, Object> root = yaml.load(done);
            settings.forEach((key, value) -> {
                Map<String, Object> at = root;
                String[] path = key.split("\\.");
                for (int i = 0; i < path.length - 1; i++) {
                    at = (Map<String, Object>) at.computeIfAbsent(path[i], k -> new LinkedHashMap<>());
                }
                at.put(path[path.length - 1], value);
            });
            done = yaml.dump(root);
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config, done);
    }

    /** A text resource of the plug-in, from its jar or classes folder. */
    private static String read(Path plugin, String name) throws IOException {
        if (Files.isDirectory(plugin)) return Files.readString(plugin.resolve(name));
        try (ZipFile zip = new ZipFile(plugin.toFile()); InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
