// Stand-in host: the start shared by Main and TestHost. It starts the service stand-in on
// 127.0.0.1, writes the plug-in's config.yml on first start (the jar's own, with api.url pointed at
// the stand-in and a non-blank api.key, since a sign-in stand-in takes any key), builds the
// server with its first world "world", loads the plug-in as Paper does and enables it.
package standin.host.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.WorldCreator;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import standin.host.HostServer;
import standin.service.ServiceStandin;

/** Service stand-in, config, server, world and plug-in, in that order. */
public final class HostStart {

    /** The plug-in's folder under plugins/, as its plugin.yml names it. */
    public static final String PLUGIN_FOLDER = "OculusAI";
    /** The key written into a fresh config.yml; the service stand-in takes any non-blank key. */
    public static final String STANDIN_KEY = "standin-local-key";

    /** What the start hands back. */
    public record Started(HostServer server, ServiceStandin service, Plugin plugin, Console console) {}

    private HostStart() {
    }

    /**
     * Starts everything.
     *
     * @param folder      the host folder (plugins/ and the service's data under it)
     * @param plugin      the plug-in jar, or a classes folder holding plugin.yml (tests)
     * @param servicePort the service stand-in's port, 0 for a free one
     * @param newestBuild the newest build the service advertises; null for one patch above the
     *                    plug-in's own version, so an update can be offered
     * @param settings    config.yml values to set before enable, by dotted key (tests); may be empty
     * @param output      where every printed line goes
     */
    public static Started start(Path folder, Path plugin, int servicePort, String newestBuild,
                                Map<String, Object> settings, Consumer<String> output)
            throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        Path loadFrom = plugin;
        if (Files.isRegularFile(plugin)) {
            // The jar is copied into plugins/ as Paper expects it there.
            loadFrom = folder.resolve("plugins").resolve("OculusAI.jar");
            if (!plugin.toAbsolutePath().normalize().equals(loadFrom.toAbsolutePath().normalize())) {
                Files.copy(plugin, loadFrom, StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (!Files.isRegularFile(plugin.resolve("plugin.yml"))) {
            throw new IOException("no plug-in jar or classes folder with plugin.yml at " + plugin);
        }

        String version = read(plugin, "build.properties") == null ? null
                : properties(read(plugin, "build.properties")).getProperty("version");
        String newest = newestBuild != null ? newestBuild : nextPatch(version);
        // The advertised build's download is never fetched: its host is not one the Updater
        // allows, so a staff member sees the refusal that a build from elsewhere gets. The digest
        // is that of the plug-in's own bytes, as a real build's would be of its jar.
        String url = newest == null ? "" : "https://downloads.oculusai.invalid/OculusAI-" + newest + ".jar";
        String sha = newest == null ? "" : sha256(Files.isRegularFile(plugin) ? plugin
                : plugin.resolve("plugin.yml"));
        ServiceStandin service = ServiceStandin.start(servicePort, folder.resolve("service"),
                newest, url, sha, newest == null ? "" : "Stand-in build " + newest, plugin);
        service.output(output);
        output.accept("[host] service stand-in at " + service.url()
                + (newest == null ? "" : ", advertising build " + newest));

        writeConfig(folder, plugin, service.url(), settings, output);

        HostProtocolManager.reset();
        HostServer server = new HostServer(folder.toFile());
        server.setOutput(output);
        PacketFlows.install(server);
        server.createWorld(new WorldCreator("world"));
        Plugin loaded = server.loadPlugin(loadFrom.toFile());
        server.enablePlugin(loaded);
        return new Started(server, service, loaded, new Console(server));
    }

    /**
     * On first start, config.yml is the plug-in's own with api.url set to the stand-in and a key
     * set; a later start keeps the file as the user left it. Settings (tests) are then applied.
     */
    private static void writeConfig(Path folder, Path plugin, String url, Map<String, Object> settings,
                                    Consumer<String> output) throws IOException {
        Path dir = folder.resolve("plugins").resolve(PLUGIN_FOLDER);
        Path config = dir.resolve("config.yml");
        if (!Files.exists(config)) {
            String original = read(plugin, "config.yml");
            if (original == null) throw new IOException("the plug-in has no config.yml");
            Files.createDirectories(dir);
            Files.writeString(config, pointAtStandin(original, url), StandardCharsets.UTF_8);
            output.accept("[host] wrote " + config + " with api.url " + url + " and an api.key");
        }
        else {
            // A later start on another port (e.g. a test's free port) keeps the file but moves an
            // api.url that pointed at the stand-in on this machine to where it runs now.
            String text = Files.readString(config, StandardCharsets.UTF_8);
            String moved = text.replaceAll("(?m)^  url: \"http://127\\.0\\.0\\.1:\\d+\"",
                    "  url: \"" + url + "\"");
            if (!moved.equals(text)) {
                Files.writeString(config, moved, StandardCharsets.UTF_8);
                output.accept("[host] " + config + ": api.url now " + url);
            }
        }
        if (settings != null && !settings.isEmpty()) apply(config, settings);
    }

    /** `url: ""` and `key: ""` directly under `api:` get the stand-in's URL and a key. */
    static String pointAtStandin(String yaml, String url) {
        List<String> out = new ArrayList<>();
        boolean inApi = false;
        for (String line : yaml.split("\n", -1)) {
            String trimmed = line.strip();
            boolean topLevel = !line.isEmpty() && !Character.isWhitespace(line.charAt(0))
                    && !trimmed.startsWith("#");
            if (topLevel) inApi = trimmed.equals("api:") || trimmed.startsWith("api: ");
            if (inApi && line.startsWith("  ") && !line.startsWith("   ")) {
                if (trimmed.startsWith("url:")) line = "  url: \"" + url + "\"";
                else if (trimmed.startsWith("key:")) line = "  key: \"" + STANDIN_KEY + "\"";
            }
            out.add(line);
        }
        return String.join("\n", out);
    }

    /** Sets dotted keys (e.g. test-server.enabled) in the YAML file. */
    @SuppressWarnings("unchecked")
    private static void apply(Path config, Map<String, Object> settings) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);
        Map<String, Object> root;
        try (InputStream in = Files.newInputStream(config)) {
            Object loaded = yaml.load(in);
            root = loaded instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
        }
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            String[] path = e.getKey().split("\\.");
            Map<String, Object> at = root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = at.get(path[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    at.put(path[i], next);
                }
                at = (Map<String, Object>) next;
            }
            at.put(path[path.length - 1], e.getValue());
        }
        Files.writeString(config, yaml.dump(root), StandardCharsets.UTF_8);
    }

    /** A resource of the plug-in, from its jar or classes folder; null when it has none. */
    static String read(Path plugin, String name) throws IOException {
        if (Files.isDirectory(plugin)) {
            Path file = plugin.resolve(name);
            return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        }
        try (ZipFile zip = new ZipFile(plugin.toFile())) {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(file));
            return java.util.HexFormat.of().formatHex(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties properties(String text) {
        Properties p = new Properties();
        try {
            p.load(new java.io.StringReader(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** 1.0.0 gives 1.0.1; a version that does not end in a number gives null (none advertised). */
    static String nextPatch(String version) {
        if (version == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)(\\d+)([^\\d]*)$")
                .matcher(version.trim());
        if (!m.matches() || version.contains("${")) return null;
        return m.group(1) + (Long.parseLong(m.group(2)) + 1) + m.group(3);
    }
}
