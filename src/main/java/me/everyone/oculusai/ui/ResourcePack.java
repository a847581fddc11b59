package me.everyone.oculusai.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Service;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Offers the OculusAI resource pack to players and gates the logo glyph on the pack
 * <em>actually applying</em>: until {@code SUCCESSFULLY_LOADED} arrives (and when the pack is
 * off, declined, or still downloading), no logo glyph is shown.
 *
 * The SHA-1 handed to {@code addResourcePack} is read from the pack bundled in the plugin jar
 * unless one is configured.
 *
 * With arena-only scoping the pack is offered only inside the test-server world; offers are
 * re-checked on world change. The {@code resource-pack.vanilla-delivery} switch turns the
 * plugin's own offer off while still tracking status events.
 */
public final class ResourcePack implements Service, Listener {

    /** Font glyph U+E0A1 — the OculusAI logo. */
    public static final String LOGO = "\uE0A1";
    /** Font glyph U+E0A2 — an admin. */
    public static final String ADMIN = "\uE0A2";
    /** Font glyph U+E0A3 — a normal player. */
    public static final String PLAYER = "\uE0A3";
    /** Font glyph U+E0A4 — an OculusAI bot. */
    public static final String BOT = "\uE0A4";

    /** The copy bundled in the plugin jar. */
    private static final String BUNDLED = "pack/OculusAI-pack.zip";
    /** Path appended to the API url when no pack url is configured. */
    private static final String PACK_PATH = "/api/v1/resource-pack.zip";

    /** Derived from a fixed name, not random, so it is the same across restarts. */
    private static final UUID ID = UUID.nameUUIDFromBytes("oculusai:resource-pack".getBytes(
            StandardCharsets.UTF_8));

    private final OculusAI plugin;

    /** Players offered the pack this session. */
    private final Set<UUID> sent = ConcurrentHashMap.newKeySet();
    /** Players whose pack applied — the logo gate. */
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();

    /**
     * Written by resolve at enable and reload, and read inside the delayed send task, hence
     * volatile.
     */
    private volatile String url;
    private volatile byte[] hash;
    private volatile boolean vanillaDelivery;

    public ResourcePack(final OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        resolve();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        // Handlers go first so no event can refill the sets after they are cleared.
        HandlerList.unregisterAll(this);
        sent.clear();
        loaded.clear();
    }

    @Override
    public void reload() {
        resolve();
    }

    /**
     * The logo glyph when the pack is applied to {@code player}, otherwise nothing.
     */
    public String logo(final Player player) {
        return logo(player.getUniqueId());
    }

    String logo(final UUID player) {
        // §f sets the colour to white so the glyph is drawn untinted. Without the pack applied the
        // result is empty, so no unknown-glyph box appears.
        return loaded.contains(player) ? "§f" + LOGO + " " : "";
    }

    /**
     * The prefix for a bot name — the bot glyph when pack-loaded, the literal {@code [BOT]} tag
     * until then.
     */
    public String botPrefix(final Player player) {
        return loaded.contains(player.getUniqueId()) ? BOT + " " : "[BOT] ";
    }

    /**
     * Resolves the delivery url and hash, at enable/reload.
     */
    private void resolve() {
        this.vanillaDelivery = plugin.getConfig().getBoolean("resource-pack.vanilla-delivery", false);
        final String configured = plugin.config().packUrl();
        // An empty configured url falls back to the pack endpoint under the API url.
        this.url = configured.isEmpty()
                ? plugin.config().apiUrl() + PACK_PATH
                : configured;
        final String sha1 = plugin.config().packSha1();
        // Any value other than "auto", in any case, is taken as a hex digest. hex returns null
        // when it is not 40 hex characters.
        if (!"auto".equalsIgnoreCase(sha1)) {
            this.hash = hex(sha1);
            return;
        }
        this.hash = bundledHash();
        if (this.hash == null) {
            plugin.getLogger().warning("Resource pack is missing from the plugin jar; the scoreboard logo is off.");
            // A null url makes offer send nothing until the next reload.
            this.url = null;
        }
    }

    /** SHA-1 of the bundled pack; {@code null} when the resource is absent or unreadable. */
    private byte[] bundledHash() {
        try (InputStream in = plugin.getResource(BUNDLED)) {
            if (in == null) {
                return null;
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream. The buffer is never empty, so a read of 0 does not
            // occur.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (final IOException | NoSuchAlgorithmException failure) {
            return null;
        }
    }

    private static byte[] hex(final String value) {
        // 40 hex characters make the 20-byte SHA-1, two characters per byte: "ff" becomes (byte)
        // 0xff, i.e. -1.
        if (value == null || value.length() != 40) {
            return null;
        }
        final byte[] bytes = new byte[20];
        try {
            for (int i = 0; i < 20; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        } catch (final NumberFormatException invalid) {
            return null;
        }
    }

    /** Whether the player is in the test-server world (arena scoping). */
    private boolean inArena(final Player player) {
        // Arena scope needs the test server enabled and a case-insensitive match on the world
        // name.
        return plugin.config().testServerEnabled()
                && player.getWorld().getName().equalsIgnoreCase(plugin.config().testServerWorld());
    }

    /** Offers the pack once per session when in scope, after a short delay. */
    private void offer(final Player player) {
        if (!plugin.config().packEnabled() || vanillaDelivery || url == null) {
            return;
        }
        if (plugin.config().packArenaOnly() && !inArena(player)) {
            return;
        }
        // add returns false when the player was already offered the pack. Later world changes then
        // send nothing until the player quits.
        if (!sent.add(player.getUniqueId())) {
            return;
        }
        final String prompt = Msg.parse(plugin.config().packPrompt());
        final boolean required = plugin.config().packRequired();
        // Sent one second later, on the player's scheduler.
        plugin.ticks().after(20L, () -> plugin.platform().onEntity(player, () -> {
            if (player.isOnline()) {
                PackSender.send(player, ID, url, hash, prompt, required);
            }
        }));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        offer(event.getPlayer());
    }

    /** Entering the arena is a world change — offer there too. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        offer(event.getPlayer());
    }

    /** Resource-pack outcomes drive the logo gate and are logged. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(final PlayerResourcePackStatusEvent event) {
        // With vanilla delivery the plugin never offers the pack, so status is tracked for every
        // player rather than only those in sent.
        if (!plugin.config().packEnabled() || (!vanillaDelivery && !sent.contains(event.getPlayer().getUniqueId()))) {
            return;
        }
        // Under vanilla delivery the pack comes with the server's own id, not ours.
        if (!vanillaDelivery && !PackSender.ours(event, ID)) {
            return; // some other pack — not ours to gate
        }
        final String status = event.getStatus().name();
        final UUID id = event.getPlayer().getUniqueId();
        // ACCEPTED and DOWNLOADED are intermediate steps and leave the gate unchanged. Every other
        // status clears it.
        if ("SUCCESSFULLY_LOADED".equals(status)) {
            loaded.add(id);
            // Refreshing the tab list lets the glyphs show as soon as the pack applies.
            plugin.npcs().refreshTab(event.getPlayer());
        } else if (!"ACCEPTED".equals(status) && !"DOWNLOADED".equals(status)) {
            loaded.remove(id); // declined or failed
        }
        plugin.getLogger().info("OculusAI resource pack for " + event.getPlayer().getName() + ": " + status);
    }

    /** No tracked per-player state outlives the session. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Clearing sent lets the next session offer the pack again.
        sent.remove(event.getPlayer().getUniqueId());
        loaded.remove(event.getPlayer().getUniqueId());
    }
}
