/*
 * Bukkit plugin entry point that builds every subsystem, hands each to a ServiceHost, and exposes
 * them through getters that the rest of the plugin reaches through the plugin instance. onEnable
 * saves the default config and creates the worker, main-thread and platform helpers directly. It
 * then registers the services in a fixed sequence, reads build metadata, asks the host to enable
 * them all, and prints a banner only if that succeeds. onDisable and reloadEverything go through
 * the same host, and the running flag records whether a full enable completed, so disableAll is
 * only asked for after a complete enable. Several getters reach one level down, into
 * Configuration, Network, Players, Storage and Ui.
 */
package me.everyone.oculusai;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import me.everyone.oculusai.check.Alerts;
import me.everyone.oculusai.check.Checks;
import me.everyone.oculusai.check.punishment.BanCounter;
import me.everyone.oculusai.check.punishment.Punishments;
import me.everyone.oculusai.command.Commands;
import me.everyone.oculusai.config.Config;
import me.everyone.oculusai.config.Configuration;
import me.everyone.oculusai.config.HudConfig;
import me.everyone.oculusai.config.Language;
import me.everyone.oculusai.config.Themes;
import me.everyone.oculusai.core.AsyncWorker;
import me.everyone.oculusai.core.MainThread;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Platform;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.ServiceHost;
import me.everyone.oculusai.core.TickLoop;
import me.everyone.oculusai.detection.Detection;
import me.everyone.oculusai.detection.crystal.CrystalDetection;
import me.everyone.oculusai.detection.crystal.Crystals;
import me.everyone.oculusai.network.ApiClient;
import me.everyone.oculusai.network.Network;
import me.everyone.oculusai.network.Updater;
import me.everyone.oculusai.network.UploadQueue;
import me.everyone.oculusai.npc.Npcs;
import me.everyone.oculusai.npc.TestServer;
import me.everyone.oculusai.packet.CrystalPackets;
import me.everyone.oculusai.packet.PacketBridge;
import me.everyone.oculusai.player.Bypass;
import me.everyone.oculusai.player.EntityTracker;
import me.everyone.oculusai.player.PlayerRegistry;
import me.everyone.oculusai.player.Players;
import me.everyone.oculusai.player.SetupNotifier;
import me.everyone.oculusai.storage.CrystalDataset;
import me.everyone.oculusai.storage.DatasetStore;
import me.everyone.oculusai.storage.HistoryStore;
import me.everyone.oculusai.storage.JournalStore;
import me.everyone.oculusai.storage.Storage;
import me.everyone.oculusai.storage.replay.ReplayRecorder;
import me.everyone.oculusai.ui.Hud;
import me.everyone.oculusai.ui.Menus;
import me.everyone.oculusai.ui.Monitor;
import me.everyone.oculusai.ui.ResourcePack;
import me.everyone.oculusai.ui.Ui;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class OculusAI extends JavaPlugin {

    /**
     * Owns the lifecycle of every registered service. The getters below give typed access to them.
     */
    private ServiceHost host;

    /**
     * Like mainThread and platform, this is built directly rather than registered with the host,
     * so host.clear does not stop it. It is shut down by hand in onDisable and on a failed enable.
     */
    private AsyncWorker worker;
    private MainThread mainThread;
    private Platform platform;
    private TickLoop ticks;
    private Configuration configuration;
    private Network network;
    private Players players;
    private Bypass bypass;
    private Storage storage;
    private Ui ui;
    private ResourcePack resourcePack;
    private Alerts alerts;
    private Punishments punishments;
    private BanCounter banCounter;
    private Checks checks;
    private Detection detection;
    private Crystals crystals;
    private CrystalDataset crystalData;
    private PacketBridge packets;
    private Commands commands;
    private Npcs npcs;
    private ReplayRecorder replays;
    private TestServer testServer;

    private Updater updater;

    /**
     * Set from build.properties by readBuild, falling back to the plugin description's version.
     */
    private String buildVersion = "";
    private String buildFlavour = "";

    /**
     * True only between a successful host.enableAll and onDisable. It gates disableAll, so a
     * plugin whose enable failed partway is cleared without being disabled.
     */
    private boolean running;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml to the data folder when none exists yet, and this
        // happens before any service can read settings.
        saveDefaultConfig();

        host = new ServiceHost(getLogger());
        worker = new AsyncWorker(getLogger());
        mainThread = new MainThread(this);
        platform = new Platform(this);
        if (platform.folia()) {
            getLogger().info("Folia detected: everything runs, per region. Holograms, the manikin, "
                    + "the test arena and staff spectating are scheduled per entity and per region "
                    + "instead of reading across boundaries. Three things differ by necessity: a "
                    + "wall-check verdict arrives a tick after the hit instead of cancelling it, "
                    + "replay terrain stops at the suspect's own region, and the test arena has no "
                    + "sidebar because Folia has no scoreboards. The arena also has to be the "
                    + "server's own world - Folia cannot create one while running.");
        }

        // CrystalDetection and CrystalPackets are registered without a field, so the host keeps
        // them and this class has no getter for them.
        ticks = register(new TickLoop(this));
        configuration = register(new Configuration(this));
        network = register(new Network(this));
        players = register(new Players(this));
        bypass = register(new Bypass(this));
        storage = register(new Storage(this));
        alerts = register(new Alerts(this));
        banCounter = register(new BanCounter(this));
        punishments = register(new Punishments(this));
        checks = register(new Checks(this));
        detection = register(new Detection(this));
        crystals = register(new Crystals(this));
        crystalData = register(new CrystalDataset(this));
        register(new CrystalDetection(this));
        ui = register(new Ui(this));
        resourcePack = register(new ResourcePack(this));
        packets = register(new PacketBridge(this));
        register(new CrystalPackets(this));
        commands = register(new Commands(this));
        npcs = register(new Npcs(this));
        replays = register(new ReplayRecorder(this));
        testServer = register(new TestServer(this));
        readBuild();
        // registered after readBuild, so the build version is already known
        updater = register(new Updater(this));

        // running is set only after every service enabled without throwing.
        try {
            host.enableAll();
            running = true;
        } catch (Throwable failure) {
            // a service failed to enable: drop all of them and disable the plugin
            host.clear();
            // The worker lives outside the host, so it needs its own shutdown. running is still
            // false here, so if onDisable runs after disablePlugin it skips disableAll and only
            // repeats clear and shutdown.
            worker.shutdown();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // This is reached only after a successful enable, so config() and theme() used by the
        // banner are backed by enabled services.
        printBanner();
    }

    /**
     * The startup banner, printed to the console in the theme's gradient.
     */
    private static final String[] BANNER = {
            "  ___                _                 _     ___",
            " / _ \\   ___  _   _ | | _   _  ___    / \\   |_ _|",
            "| | | | / __|| | | || || | | |/ __|  / _ \\   | |",
            "| |_| || (__ | |_| || || |_| |\\__ \\ / ___ \\  | |",
            " \\___/  \\___| \\__,_||_| \\__,_||___//_/   \\_\\|___|"
    };

    /**
     * Each banner line is built as a gradient tag from the current theme's primary colour to its
     * secondary colour and parsed with Msg.parse. When theme() or its current theme is null, the
     * fixed fallback pair is used instead.
     */
    private void printBanner() {
        CommandSender console = getServer().getConsoleSender();
        Themes.Theme theme = theme() == null ? null : theme().current();
        String from = theme == null ? "#8e7bff" : theme.primary();
        String to = theme == null ? "#38bdf8" : theme.secondary();

        console.sendMessage("");
        for (String line : BANNER) {
            console.sendMessage(Msg.parse("<gradient:" + from + ":" + to + ">" + line + "</gradient>"));
        }
        // readBuild already defaults to the description version, but a version key that is present
        // yet blank trims to empty. For that case the description is consulted again here, so a
        // version of spaces only prints the descriptor's version.
        String version = buildVersion.isEmpty() ? getDescription().getVersion() : buildVersion;
        // The whole flavour segment is dropped when the flavour is empty, and the service address
        // shown comes from config().apiUrl().
        console.sendMessage(Msg.parse("<white>  AI anticheat <dark_gray>| <white>v" + version
                + (buildFlavour.isEmpty() ? "" : " <dark_gray>(" + buildFlavour + ")")
                + " <dark_gray>| <white>service " + config().apiUrl()));
        console.sendMessage("");
    }

    @Override
    public void onDisable() {
        // host is null only if onEnable never got far enough to create it. running keeps
        // disableAll from being called after a failed or missing enable.
        if (running && host != null) {
            host.disableAll();
        }
        running = false;
        if (host != null) {
            host.clear();
        }
        // When onDisable follows the failed-enable path, this repeats the shutdown that path
        // already made.
        if (worker != null) {
            worker.shutdown();
        }
    }

    /**
     * Bukkit's reloadConfig rereads config.yml from disk first, so any service that reads the
     * plugin config during reloadAll sees the new file.
     */
    public void reloadEverything() {
        reloadConfig();
        host.reloadAll();
    }

    /**
     * Returns whatever host.add returns, typed as the argument, which lets onEnable assign each
     * service to its field in one step.
     */
    private <T extends Service> T register(T service) {
        return host.add(service);
    }

    public String buildVersion() {
        return buildVersion;
    }

    public String buildFlavour() {
        return buildFlavour;
    }

    /**
     * The file this plugin was loaded from, or null when there is none.
     */
    public Path pluginJar() {
        // getFile is the file Bukkit loaded this plugin from. The null check turns a missing file
        // into a null Path.
        File file = getFile();
        return file == null ? null : file.toPath();
    }

    /**
     * Leaves properties empty when the resource is absent or unreadable, so both getProperty
     * defaults apply: version falls back to the plugin description and flavour to empty. Values
     * are trimmed, so a flavour of ' dev ' becomes 'dev'.
     */
    private void readBuild() {
        Properties properties = new Properties();
        // getResource opens a new stream, so it is closed here
        try (InputStream in = getResource("build.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException unreadable) {
            // An I/O error only logs a warning, and enable continues with the defaults.
            getLogger().warning("Could not read build.properties: " + unreadable.getMessage());
        }
        buildVersion = properties.getProperty("version", getDescription().getVersion()).trim();
        buildFlavour = properties.getProperty("flavour", "").trim();
    }

    /**
     * Each getter returns its field as assigned in onEnable. Before enable they return null, and
     * after a failed enable they still return the same instances.
     */
    public ReplayRecorder replays() {
        return replays;
    }

    public TickLoop ticks() {
        return ticks;
    }

    public AsyncWorker worker() {
        return worker;
    }

    public MainThread mainThread() {
        return mainThread;
    }

    public Platform platform() {
        return platform;
    }

    public Configuration configuration() {
        return configuration;
    }

    /**
     * Delegates to configuration on every call rather than caching the Config, so callers see
     * whatever settings Configuration currently holds, including after a reload.
     */
    public Config config() {
        return configuration.settings();
    }

    public Language lang() {
        return configuration.language();
    }

    public Themes theme() {
        return configuration.theme();
    }

    public HudConfig hudConfig() {
        return configuration.hud();
    }

    public Network network() {
        return network;
    }

    public ApiClient api() {
        return network.api();
    }

    public UploadQueue uploads() {
        return network.uploads();
    }

    public Players players() {
        return players;
    }

    /**
     * The player registry is reached through players, like tracker and setup below, rather than
     * held in a field here.
     */
    public PlayerRegistry data() {
        return players.registry();
    }

    public Bypass bypass() {
        return bypass;
    }

    public EntityTracker tracker() {
        return players.tracker();
    }

    public SetupNotifier setup() {
        return players.setup();
    }

    public Storage storage() {
        return storage;
    }

    public DatasetStore datasets() {
        return storage.datasets();
    }

    public CrystalDataset crystalData() {
        return crystalData;
    }

    public HistoryStore history() {
        return storage.history();
    }

    public JournalStore journal() {
        return storage.journal();
    }

    public Ui ui() {
        return ui;
    }

    /**
     * displays, monitors and menus come from ui, not from fields of their own.
     */
    public Hud displays() {
        return ui.hud();
    }

    public Monitor monitors() {
        return ui.monitor();
    }

    public Menus menus() {
        return ui.menus();
    }

    public Punishments punishments() {
        return punishments;
    }

    public BanCounter banCounter() {
        return banCounter;
    }

    public Alerts alerts() {
        return alerts;
    }

    public Checks checks() {
        return checks;
    }

    public Detection detection() {
        return detection;
    }

    public PacketBridge packets() {
        return packets;
    }

    public Commands commands() {
        return commands;
    }

    public Npcs npcs() {
        return npcs;
    }

    public ResourcePack resourcePack() {
        return resourcePack;
    }

    public TestServer testServer() {
        return testServer;
    }

    /**
     * Returns the Updater, the only service registered after readBuild.
     */
    public Updater updates() {
        return updater;
    }
}
