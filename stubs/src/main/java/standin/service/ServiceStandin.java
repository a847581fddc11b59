/*
 * Stands in for the OculusAI service, the HTTP API the plug-in's network.ApiClient talks to (and
 * the resource-pack download under it). It runs on 127.0.0.1 at a port chosen at start and serves
 * exactly the paths ApiClient calls under /api/v1/. Any non-blank API key is taken (a sign-in
 * stand-in: there are no accounts); the plan is the unpaid one. Every answer is worked out from
 * the request and what earlier requests stored in its folder.
 */
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A running service stand-in: {@link #start} it, read {@link #port()}, {@link #stop()} it. */
public final class ServiceStandin {

    /** A model the service offers; {@code paid} ones are locked on the unpaid plan. */
    private record Model(String id, String command, boolean paid, boolean wantsTicks) {}

    /**
     * The aim models. "standard" scores the window's features, "precise" also the per-tick
     * channels, and "pro" needs a paid plan, so here it can be listed but never switched to.
     */
    private static final List<Model> MODELS = List.of(
            new Model("aim-standard-1", "standard", false, false),
            new Model("aim-precise-1", "precise", false, true),
            new Model("aim-pro-2", "pro", true, true));
    private static final String CRYSTAL_MODEL = "crystal-1";
    /** Aim windows (6), aim windows with ticks (7), crystal windows with ticks (8). */
    private static final Set<Integer> SCHEMAS = Set.of(6, 7, 8);
    private static final Set<String> LABELS = Set.of("cheater", "legit");
    private static final Set<String> ACTIONS = Set.of("kick", "command", "ban");
    /** The per-tick channels in the order the plug-in writes them (its Detection.TICK_CHANNELS). */
    private static final int TICK_ATTACKED = 2;
    private static final int TICK_AIM_ERROR = 3;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path folder;
    private final String latestVersion;
    private final String latestUrl;
    private final String latestSha256;
    private final String notes;
    private final Path resourcePack;
    private final List<JsonObject> alerts = new ArrayList<>();
    private final List<JsonObject> kicks = new ArrayList<>();
    private volatile Model active;
    private volatile Consumer<String> output = System.out::println;

    private ServiceStandin(HttpServer server, ExecutorService pool, Path folder, String latestVersion,
                           String latestUrl, String latestSha256, String notes, Path resourcePack) throws IOException {
        this.server = server;
        this.pool = pool;
        this.folder = folder;
        this.latestVersion = latestVersion;
        this.latestUrl = latestUrl;
        this.latestSha256 = latestSha256;
        this.notes = notes;
        this.resourcePack = resourcePack;
        Files.createDirectories(folder);
        // The active model survives a restart of the stand-in, as a real service's would.
        Path saved = folder.resolve("active-model.txt");
        String id = Files.exists(saved) ? Files.readString(saved).trim() : "";
        this.active = MODELS.stream().filter(m -> m.id().equals(id) && !m.paid()).findFirst().orElse(MODELS.get(0));
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port            the port, 0 for any free one
     * @param folder          where samples, replays, alerts and kicks are kept (created if missing)
     * @param latestVersion   the newest build advertised for every flavour; null or blank for none
     * @param latestUrl       its download URL
     * @param latestSha256    its SHA-256
     * @param notes           its release notes
     * @param resourcePackZip the pack served at /api/v1/resource-pack.zip, or the plug-in jar or
     *                        classes folder that holds it as pack/OculusAI-pack.zip; may be null
     *                        (then 404)
     */
    public static ServiceStandin start(int port, Path folder, String latestVersion, String latestUrl,
                                       String latestSha256, String notes, Path resourcePackZip) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "service-standin");
            thread.setDaemon(true);
            return thread;
        });
        ServiceStandin standin = new ServiceStandin(http, pool, folder, latestVersion, latestUrl,
                latestSha256, notes, resourcePackZip);
        http.createContext("/", standin::handle);
        http.setExecutor(pool);
        http.start();
        return standin;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to put in api.url, such as http://127.0.0.1:8765. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** A stand-in again on the same port, folder and build, after stop(): the end of an outage. */
    public ServiceStandin again() throws IOException {
        ServiceStandin next = start(port(), folder, latestVersion, latestUrl, latestSha256, notes, resourcePack);
        next.output(output);
        return next;
    }

    /** Where the stand-in's own lines ("[service] ...") go; System.out until set. */
    public void output(Consumer<String> sink) {
        this.output = sink == null ? System.out::println : sink;
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // The Minecraft client downloads the pack itself, with no key.
            if (path.equals("/api/v1/resource-pack.zip")) {
                pack(exchange, method);
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("X-API-Key");
            if (key == null || key.isBlank()) {
                send(exchange, 401, error("missing API key"));
                return;
            }
            JsonObject body = method.equals("POST") ? body(exchange) : null;
            if (method.equals("POST") && body == null) {
                send(exchange, 400, error("the body is not a JSON object"));
                return;
            }
            Reply reply = switch (method + " " + path) {
                case "GET /api/v1/status" -> new Reply(200, status());
                case "POST /api/v1/predict" -> predict(body);
                case "POST /api/v1/predict/crystal" -> predictCrystal(body);
                case "POST /api/v1/samples" -> addSamples(body);
                case "DELETE /api/v1/samples" -> deleteSamples(query);
                case "GET /api/v1/samples/sessions" -> sessions();
                case "POST /api/v1/alerts" -> report(body, alerts, "alert", false);
                case "POST /api/v1/kicks" -> report(body, kicks, "kick", true);
                case "POST /api/v1/replays" -> replay(body);
                case "GET /api/v1/builds/latest" -> latest(query);
                case "POST /api/v1/models/active" -> changeModel(body);
                case "GET /api/v1/arena/model" -> arenaModel();
                default -> new Reply(404, error("no such path: " + method + " " + path));
            };
            send(exchange, reply.status(), reply.json());
        } catch (RuntimeException failure) {
            // A request the handlers did not foresee (a string where a number goes) is the
            // client's fault; say what broke rather than drop the connection.
            send(exchange, 400, error("unreadable request: " + failure));
        } finally {
            exchange.close();
        }
    }

    private record Reply(int status, JsonObject json) {}

    // ------------------------------------------------------------------ status and models

    private JsonObject status() {
        JsonObject out = new JsonObject();
        out.addProperty("crystal_model", true);
        out.addProperty("predict_wants_ticks", active.wantsTicks());
        JsonArray schemas = new JsonArray();
        new TreeSet<>(SCHEMAS).forEach(schemas::add);
        out.add("schemas", schemas);
        // Datasets are open to every key on this plan.
        out.addProperty("dataset_access", true);
        JsonArray models = new JsonArray();
        for (Model model : MODELS) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", model.id());
            entry.addProperty("command", model.command());
            entry.addProperty("allowed", !model.paid());
            models.add(entry);
        }
        out.add("models", models);
        out.addProperty("active_model", active.id());
        // Players the service leaves out: their UUIDs one a line in excluded.txt, read on each
        // status, so a line added while running takes hold at the plug-in's next status call.
        JsonArray left = new JsonArray();
        try {
            Path file = folder.resolve("excluded.txt");
            if (Files.exists(file)) {
                Files.readAllLines(file).stream().map(String::trim).filter(l -> !l.isEmpty()).forEach(left::add);
            }
        } catch (IOException e) {
            say("could not read excluded.txt: " + e.getMessage());
        }
        out.add("excluded", left);
        return out;
    }

    private Reply changeModel(JsonObject body) {
        String id = string(body, "id");
        Model model = MODELS.stream().filter(m -> m.id().equals(id)).findFirst().orElse(null);
        if (model == null) return new Reply(404, error("unknown model: " + id));
        if (model.paid()) {
            return new Reply(403, error("The " + model.command() + " model needs a paid plan; this key is on the free plan."));
        }
        active = model;
        try {
            Files.writeString(folder.resolve("active-model.txt"), model.id());
        } catch (IOException e) {
            return new Reply(500, error("could not save the active model: " + e.getMessage()));
        }
        say("active model is now " + model.id());
        return new Reply(200, status());
    }

    /** The arena runs the allowed model that reads the per-tick channels, when there is one. */
    private Reply arenaModel() {
        Model model = MODELS.stream().filter(m -> !m.paid() && m.wantsTicks()).findFirst().orElse(active);
        JsonObject out = new JsonObject();
        out.addProperty("model", model.id());
        out.addProperty("wants_ticks", model.wantsTicks());
        return new Reply(200, out);
    }

    private Reply latest(Map<String, String> query) {
        String flavour = query.getOrDefault("flavour", "");
        if (flavour.isBlank()) return new Reply(400, error("no flavour"));
        if (latestVersion == null || latestVersion.isBlank()) {
            return new Reply(404, error("no build published for " + flavour));
        }
        JsonObject out = new JsonObject();
        out.addProperty("flavour", flavour);
        out.addProperty("version", latestVersion);
        out.addProperty("url", latestUrl == null ? "" : latestUrl);
        out.addProperty("sha256", latestSha256 == null ? "" : latestSha256);
        out.addProperty("notes", notes == null ? "" : notes);
        return new Reply(200, out);
    }

    // ------------------------------------------------------------------ predictions

    /**
     * A logistic of a few aim features. A flick out of stillness onto the target as the hit is
     * sent (high snap_ratio and pre_attack_step), hits dead centre (low attack_aim_error, edge
     * angle 0), a crosshair kept on the target, metronome clicking and turns off the mouse grid
     * raise it; steady, slightly-off turning lowers it. For example snap_ratio 10, pre_attack_step
     * 30 and aim error 0 give about 0.9; snap_ratio 1.2, pre_attack_step 3 and aim error 3 about
     * 0.03. A feature that is absent or -1 (nothing to measure in that window) adds nothing.
     */
    private Reply predict(JsonObject body) {
        JsonObject features = body.has("features") && body.get("features").isJsonObject()
                ? body.getAsJsonObject("features") : null;
        if (features == null) return new Reply(400, error("no features"));
        double z = -3.0;
        z += term(features, "snap_ratio", v -> 0.3 * (Math.min(v, 20.0) - 3.0));
        z += term(features, "pre_attack_step", v -> 0.08 * (Math.min(v, 60.0) - 10.0));
        z += term(features, "attack_aim_error", v -> 0.25 * (4.0 - Math.min(v, 20.0)));
        z += term(features, "attack_edge_angle", v -> v == 0 ? 0.5 : -0.1 * Math.min(v, 10.0));
        z += term(features, "on_target_ratio", v -> 1.5 * (v - 0.5));
        z += term(features, "attack_interval_cv", v -> 4.0 * (0.15 - Math.min(v, 1.0)));
        z += term(features, "quantum_error", v -> 2.0 * (v - 0.1));
        Model model = active;
        double[] ticks = numbers(body, "ticks");
        int channels = body.has("tick_channels") ? body.get("tick_channels").getAsInt() : 0;
        if (ticks != null && (channels <= TICK_AIM_ERROR || ticks.length % channels != 0)) {
            return new Reply(400, error("the ticks are not whole ticks of " + channels + " channels"));
        }
        // A model that wants ticks also reads the aim error on the ticks that carried an attack;
        // a window sent without them (before the plug-in saw the model change) is scored on its
        // features alone.
        if (model.wantsTicks() && ticks != null) {
            double sum = 0;
            int hits = 0;
            for (int t = 0; t < ticks.length / channels; t++) {
                double error = ticks[t * channels + TICK_AIM_ERROR];
                if (ticks[t * channels + TICK_ATTACKED] > 0.5 && error >= 0) {
                    sum += error;
                    hits++;
                }
            }
            if (hits > 0) z += 0.3 * (5.0 - Math.min(sum / hits, 20.0));
        }
        JsonObject out = new JsonObject();
        out.addProperty("probability", logistic(z));
        out.addProperty("model_id", model.id());
        return new Reply(200, out);
    }

    /**
     * A logistic of the crystal columns: breaking a crystal a tick or two after placing it,
     * breaking or placing far off the crosshair, hitting crystals the client never saw and many
     * hotbar switches raise it.
     */
    private Reply predictCrystal(JsonObject body) {
        JsonObject features = body.has("features") && body.get("features").isJsonObject()
                ? body.getAsJsonObject("features") : null;
        if (features == null) return new Reply(400, error("no features"));
        double z = -2.0;
        z += term(features, "place_to_break_min", v -> 0.8 * (3.0 - Math.min(v, 10.0)));
        z += term(features, "break_angle_max", v -> 0.05 * (Math.min(v, 90.0) - 20.0));
        z += term(features, "place_angle_max", v -> 0.03 * (Math.min(v, 90.0) - 20.0));
        z += term(features, "unseen_hits", v -> 2.0 * v);
        z += term(features, "slot_switches", v -> 0.1 * Math.min(v, 20.0));
        JsonObject out = new JsonObject();
        out.addProperty("probability", logistic(z));
        out.addProperty("model_id", CRYSTAL_MODEL);
        return new Reply(200, out);
    }

    private static double term(JsonObject features, String name, java.util.function.DoubleUnaryOperator weight) {
        JsonElement value = features.get(name);
        if (value == null || !value.isJsonPrimitive()) return 0;
        double v = value.getAsDouble();
        return Double.isFinite(v) && v >= 0 ? weight.applyAsDouble(v) : 0;
    }

    private static double logistic(double z) {
        return 1.0 / (1.0 + Math.exp(-z));
    }

    // ------------------------------------------------------------------ datasets

    /**
     * Checks a batch and keeps it as samples/&lt;uuid&gt;/&lt;label&gt;/v&lt;schema&gt;/&lt;capture&gt;.json.
     * A batch sent again (same capture id, as after a lost answer) replaces its copy rather than
     * counting twice.
     */
    private Reply addSamples(JsonObject body) {
        String label = string(body, "label").toLowerCase(Locale.ROOT);
        if (!LABELS.contains(label)) return new Reply(400, error("unknown label: " + string(body, "label")));
        UUID uuid = uuid(string(body, "uuid"));
        if (uuid == null) return new Reply(400, error("not a player uuid: " + string(body, "uuid")));
        int schema = body.has("feature_version") ? body.get("feature_version").getAsInt() : -1;
        if (!SCHEMAS.contains(schema)) return new Reply(400, error("unknown feature version: " + schema));
        JsonArray names = body.has("feature_names") && body.get("feature_names").isJsonArray()
                ? body.getAsJsonArray("feature_names") : new JsonArray();
        JsonArray rows = body.has("samples") && body.get("samples").isJsonArray()
                ? body.getAsJsonArray("samples") : new JsonArray();
        if (rows.isEmpty()) return new Reply(400, error("no rows"));
        for (int i = 0; i < rows.size(); i++) {
            int length = rows.get(i).getAsJsonArray().size();
            if (length != names.size()) {
                return new Reply(400, error("row " + i + " has " + length + " values for " + names.size() + " feature names"));
            }
        }
        if (schema != 6) {
            // Versions 7 and 8 carry one tick block a row, whole ticks of the named channels.
            JsonArray ticks = body.has("ticks") && body.get("ticks").isJsonArray() ? body.getAsJsonArray("ticks") : null;
            int channels = body.has("tick_channels") && body.get("tick_channels").isJsonArray()
                    ? body.getAsJsonArray("tick_channels").size() : 0;
            if (ticks == null || ticks.size() != rows.size() || channels == 0) {
                return new Reply(400, error("feature version " + schema + " needs one tick block a row and the tick channel names"));
            }
            for (int i = 0; i < ticks.size(); i++) {
                if (ticks.get(i).getAsJsonArray().size() % channels != 0) {
                    return new Reply(400, error("tick block " + i + " is not whole ticks of " + channels + " channels"));
                }
            }
        }
        UUID capture = uuid(string(body, "capture_id"));
        if (capture == null) capture = UUID.randomUUID();
        Path dir = folder.resolve("samples").resolve(uuid.toString()).resolve(label).resolve("v" + schema);
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(capture + ".json"), body.toString(), StandardCharsets.UTF_8);
            int total = windows(dir);
            say("stored " + rows.size() + " " + label + " window(s) of " + string(body, "player")
                    + " (feature version " + schema + "), " + total + " in all");
            JsonObject out = new JsonObject();
            out.addProperty("stored", rows.size());
            out.addProperty("total", total);
            out.addProperty("capture_id", capture.toString());
            return new Reply(200, out);
        } catch (IOException e) {
            return new Reply(500, error("could not store the samples: " + e.getMessage()));
        }
    }

    private Reply deleteSamples(Map<String, String> query) {
        UUID uuid = uuid(query.getOrDefault("uuid", ""));
        String label = query.getOrDefault("label", "").toLowerCase(Locale.ROOT);
        if (uuid == null) return new Reply(400, error("not a player uuid: " + query.getOrDefault("uuid", "")));
        if (!LABELS.contains(label)) return new Reply(400, error("unknown label: " + query.getOrDefault("label", "")));
        Path dir = folder.resolve("samples").resolve(uuid.toString()).resolve(label);
        int removed = 0;
        String name = uuid.toString();
        try {
            if (Files.isDirectory(dir)) {
                for (Path version : list(dir)) {
                    String named = lastName(version);
                    if (!named.isEmpty()) name = named;
                    removed += windows(version);
                    for (Path file : list(version)) Files.delete(file);
                    Files.delete(version);
                }
                Files.delete(dir);
            }
        } catch (IOException e) {
            return new Reply(500, error("could not delete: " + e.getMessage()));
        }
        say("deleted " + removed + " " + label + " window(s) of " + name);
        JsonObject out = new JsonObject();
        out.addProperty("removed", removed);
        return new Reply(200, out);
    }

    /** One session per player and label that has windows, over every feature version. */
    private Reply sessions() {
        JsonArray out = new JsonArray();
        Path root = folder.resolve("samples");
        try {
            if (Files.isDirectory(root)) {
                for (Path player : list(root)) {
                    for (Path label : list(player)) {
                        int windows = 0;
                        String name = "";
                        for (Path version : list(label)) {
                            int count = windows(version);
                            if (count == 0) continue;
                            windows += count;
                            String named = lastName(version);
                            if (!named.isEmpty()) name = named;
                        }
                        if (windows == 0) continue;
                        JsonObject session = new JsonObject();
                        session.addProperty("uuid", player.getFileName().toString());
                        session.addProperty("player", name);
                        session.addProperty("label", label.getFileName().toString());
                        session.addProperty("windows", windows);
                        out.add(session);
                    }
                }
            }
        } catch (IOException e) {
            return new Reply(500, error("could not list the sessions: " + e.getMessage()));
        }
        JsonObject reply = new JsonObject();
        reply.add("sessions", out);
        return new Reply(200, reply);
    }

    /** Windows stored in one version folder: the rows of every batch in it. */
    private static int windows(Path version) throws IOException {
        int count = 0;
        if (!Files.isDirectory(version)) return 0;
        for (Path file : list(version)) {
            JsonObject batch = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            count += batch.getAsJsonArray("samples").size();
        }
        return count;
    }

    /** The player name on the newest batch of a version folder. */
    private static String lastName(Path version) throws IOException {
        Path newest = list(version).stream().max(Comparator.comparing(ServiceStandin::modified)).orElse(null);
        if (newest == null) return "";
        return string(JsonParser.parseString(Files.readString(newest, StandardCharsets.UTF_8)).getAsJsonObject(), "player");
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> listing = Files.newDirectoryStream(dir)) {
            for (Path path : listing) out.add(path);
        }
        out.sort(Path::compareTo);
        return out;
    }

    // ------------------------------------------------------------------ reports and replays

    /** Keeps an alert or a punishment in memory and as a line of alerts.jsonl or kicks.jsonl. */
    private Reply report(JsonObject body, List<JsonObject> kept, String kind, boolean needsAction) {
        if (string(body, "player").isBlank() || uuid(string(body, "uuid")) == null) {
            return new Reply(400, error("a " + kind + " needs a player and a uuid"));
        }
        if (needsAction && !ACTIONS.contains(string(body, "action"))) {
            return new Reply(400, error("unknown action: " + string(body, "action")));
        }
        JsonObject entry = body.deepCopy();
        entry.addProperty("received", System.currentTimeMillis());
        int count;
        synchronized (this) {
            kept.add(entry);
            count = kept.size();
            try {
                Files.writeString(folder.resolve(kind + "s.jsonl"), entry + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                return new Reply(500, error("could not keep the " + kind + ": " + e.getMessage()));
            }
        }
        say(kind + " for " + string(body, "player") + (needsAction ? " (" + string(body, "action") + ")" : "")
                + ", " + count + " so far");
        JsonObject out = new JsonObject();
        out.addProperty("count", count);
        return new Reply(200, out);
    }

    private Reply replay(JsonObject body) {
        if (uuid(string(body, "uuid")) == null) return new Reply(400, error("a replay needs the player's uuid"));
        String id = UUID.randomUUID().toString().substring(0, 8);
        try {
            Path dir = Files.createDirectories(folder.resolve("replays"));
            Files.writeString(dir.resolve(id + ".json"), body.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new Reply(500, error("could not keep the replay: " + e.getMessage()));
        }
        say("replay " + id + " of " + string(body, "player") + " (" + string(body, "kind") + ")");
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        return new Reply(200, out);
    }

    // ------------------------------------------------------------------ resource pack

    private void pack(HttpExchange exchange, String method) throws IOException {
        if (!method.equals("GET")) {
            send(exchange, 405, error("GET only"));
            return;
        }
        byte[] bytes = packBytes();
        if (bytes == null) {
            send(exchange, 404, error("no resource pack"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Read on every request, so a pack built after the start is served too. */
    private byte[] packBytes() throws IOException {
        if (resourcePack == null) return null;
        // A classes folder (tests load the plug-in from target/classes) holds it as a file.
        if (Files.isDirectory(resourcePack)) {
            Path inside = resourcePack.resolve("pack").resolve("OculusAI-pack.zip");
            return Files.isRegularFile(inside) ? Files.readAllBytes(inside) : null;
        }
        if (!Files.isRegularFile(resourcePack)) return null;
        // A plug-in jar holds the pack as an entry; a pack zip is served as it is.
        try (ZipFile zip = new ZipFile(resourcePack.toFile())) {
            ZipEntry entry = zip.getEntry("pack/OculusAI-pack.zip");
            if (entry != null) {
                try (InputStream in = zip.getInputStream(entry)) {
                    return in.readAllBytes();
                }
            }
        } catch (IOException notZip) {
            // Not a zip at all: served as the bytes it is.
        }
        return Files.readAllBytes(resourcePack);
    }

    // ------------------------------------------------------------------ plumbing

    private void say(String line) {
        output.accept("[service] " + line);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String reason) {
        JsonObject out = new JsonObject();
        out.addProperty("error", reason);
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(name, value);
        }
        return out;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static double[] numbers(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray()) return null;
        JsonArray array = json.getAsJsonArray(key);
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) {
            // null stands for a value the client could not give (NaN); -1 is the "no value" mark.
            out[i] = array.get(i).isJsonNull() ? -1.0 : array.get(i).getAsDouble();
        }
        return out;
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }
}
