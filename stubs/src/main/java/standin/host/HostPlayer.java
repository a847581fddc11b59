// Stand-in host: a connected player (org.bukkit.entity.Player). Everything that reaches the
// client (chat incl. components, action bar, sound, velocity, kick, resource-pack offer,
// opened inventory, and the packets the console sends) is recorded on him (the last 200 lines)
// and printed through the server's sink as "[chat Steve] text" and the like. Ops hold every
// permission a plugin.yml gives to ops, and any it does not declare.
package standin.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public final class HostPlayer extends HostLivingEntity implements Player {

    /** How many recent lines each player keeps. */
    public static final int RECENT = 200;

    private final String name;
    private final HostServer.Known record;
    private final boolean playedBefore;
    private final HostPlayerInventory inventory;
    private final HostInventoryView craftingView;
    private volatile HostInventoryView openView;
    private volatile ItemStack cursor;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private volatile boolean sprinting;
    private volatile int ping;
    private volatile boolean online = true;
    private volatile Scoreboard scoreboard;
    private volatile String lastActionBar;
    private volatile String kickReason;
    private final Deque<String> received = new ArrayDeque<>();
    private final List<UUID> packs = Collections.synchronizedList(new ArrayList<>());
    private final Set<UUID> shown = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Boolean> grants = Collections.synchronizedMap(new HashMap<>());

    HostPlayer(HostServer server, HostWorld world, Location at, UUID uuid, String name, HostServer.Known record) {
        super(world, at, uuid);
        this.name = name;
        this.record = record;
        this.playedBefore = record.lastPlayed > record.firstPlayed;
        this.inventory = new HostPlayerInventory();
        this.craftingView = new HostInventoryView(this, new HostInventory(5, InventoryType.CRAFTING, "Crafting"), "Crafting");
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    // ------------------------------------------------------------------ what reaches the client

    /** Records a line on this player (kept among the last 200) and prints it. */
    public void record(String taggedLine) {
        String plain = HostServer.strip(taggedLine);
        synchronized (received) {
            for (String line : plain.split("\n", -1)) {
                received.addLast(line);
                while (received.size() > RECENT) received.removeFirst();
            }
        }
        server.print(plain);
    }

    /** The recent lines sent to this player, oldest first, as printed. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last action bar text (with § codes), or null. */
    public String lastActionBar() { return lastActionBar; }

    /** The ids of the resource packs offered, oldest first. */
    public List<UUID> packOffers() {
        synchronized (packs) {
            return new ArrayList<>(packs);
        }
    }

    private void tagged(String tag, String text) {
        for (String line : (text == null ? "" : text).split("\n", -1)) record("[" + tag + " " + name + "] " + line);
    }

    @Override
    public void sendMessage(String message) {
        if (message == null || !online) return;
        tagged("chat", message);
    }

    /** Component text as legacy text, with the link or command a click would run noted after it. */
    static String componentText(BaseComponent... components) {
        StringBuilder text = new StringBuilder(BaseComponent.toLegacyText(components));
        List<BaseComponent> all = new ArrayList<>();
        for (BaseComponent component : components) collect(component, all);
        for (BaseComponent component : all) {
            ClickEvent click = component.getClickEvent();
            if (click != null) text.append(" <").append(click.getAction().name().toLowerCase(Locale.ROOT)).append(' ').append(click.getValue()).append('>');
        }
        return text.toString();
    }

    private static void collect(BaseComponent component, List<BaseComponent> into) {
        if (component == null) return;
        if (component.getClickEvent() != null && (into.isEmpty() || into.get(into.size() - 1).getClickEvent() != component.getClickEvent())) {
            into.add(component);
        }
        if (component.getExtra() != null) {
            for (BaseComponent child : component.getExtra()) collect(child, into);
        }
    }

    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.SYSTEM, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (!online) return;
            if (position == ChatMessageType.ACTION_BAR) {
                lastActionBar = BaseComponent.toLegacyText(components);
                tagged("actionbar", lastActionBar);
            } else {
                tagged("chat", componentText(components));
            }
        }
    };

    @Override public Player.Spigot spigot() { return spigot; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (!online || location == null || sound == null) return;
        tagged("sound", sound.name());
    }

    /** The client is told its new velocity, as the velocity packet does. */
    @Override
    public void setVelocity(org.bukkit.util.Vector velocity) {
        super.setVelocity(velocity);
        if (online) tagged("velocity", String.format(Locale.ROOT, "%.2f %.2f %.2f", velocity.getX(), velocity.getY(), velocity.getZ()));
    }

    /** Disconnects him with the reason: printed, then he quits (PlayerQuitEvent). */
    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        kickReason = message == null ? "" : message;
        tagged("kick", kickReason);
        server.quit(this);
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        if (!online) return;
        String hex = hash == null ? "" : HexFormat.of().formatHex(hash);
        synchronized (packs) {
            packs.remove(id);
            packs.add(id);
        }
        tagged("pack", url + (hex.isEmpty() ? "" : " " + hex) + (force ? " (required)" : ""));
    }

    // ------------------------------------------------------------------ inventory

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    /**
     * Opens an inventory: the one open before closes (InventoryCloseEvent, OPEN_NEW); the client
     * is shown its title.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online || dead) return null;
        if (openView != null) closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        String title = inventory instanceof HostInventory h ? h.getTitle() : inventory.getType().getDefaultTitle();
        HostInventoryView view = new HostInventoryView(this, inventory, title);
        openView = view;
        tagged("inventory", title);
        return view;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Closes the open inventory with a reason (InventoryCloseEvent); the cursor's stack goes back. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        HostInventoryView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, reason));
        if (openView == view) openView = null;
        ItemStack held = cursor;
        cursor = null;
        if (held != null && !held.getType().isAir()) {
            for (ItemStack left : inventory.addItem(held).values()) world.dropItem(getEyeLocation(), left);
        }
        if (online && reason != InventoryCloseEvent.Reason.DISCONNECT) tagged("inventory", "(closed)");
    }

    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR, 0) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public GameMode getGameMode() { return gameMode; }

    // ------------------------------------------------------------------ movement

    /** Teleport: PlayerTeleportEvent may cancel or redirect it; an open inventory closes; a world change fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !online || location == null) return false;
        Location from = getLocation();
        Location to = location.clone();
        if (to.getWorld() == null) to.setWorld(world);
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        to = event.getTo().clone();
        if (to.getWorld() == null) to.setWorld(world);
        if (openView != null) closeInventory(InventoryCloseEvent.Reason.TELEPORT);
        World before = world;
        moveTo(to);
        fallDistance = 0;
        if (world != before) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, before));
            server.showWorld(this);
        }
        return true;
    }

    /** Moves him (to another world too) with no event and no packet: the client's own move. */
    public void setLocationRaw(Location location) {
        Location to = location.clone();
        if (to.getWorld() == null) to.setWorld(world);
        moveTo(to);
    }

    @Override public double getHeight() { return isGliding() ? 0.6 : sneaking ? 1.5 : 1.8; }
    @Override public double getWidth() { return 0.6; }
    @Override public double getEyeHeight() { return isGliding() ? 0.4 : sneaking ? 1.27 : 1.62; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    // ------------------------------------------------------------------ damage, death, respawn

    @Override
    boolean canBeHurt() {
        return super.canBeHurt() && online && HostServer.hurtable(gameMode);
    }

    /**
     * A lethal blow: EntityResurrectEvent fires, cancelled when neither hand holds a totem of
     * undying; if it stands, a totem is used up and he lives on at 1 health with the totem's
     * effects, else he dies.
     */
    @Override
    void lethal(String message) {
        boolean main = inventory.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        boolean off = !main && inventory.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
        EntityResurrectEvent event = new EntityResurrectEvent(this, main ? EquipmentSlot.HAND : off ? EquipmentSlot.OFF_HAND : null);
        event.setCancelled(!main && !off);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            die(message);
            return;
        }
        ItemStack totem = main ? inventory.getItemInMainHand() : off ? inventory.getItemInOffHand() : null;
        if (totem != null && totem.getType() == Material.TOTEM_OF_UNDYING) {
            totem = totem.clone();
            totem.setAmount(totem.getAmount() - 1);
            if (main) inventory.setItemInMainHand(totem);
            else inventory.setItemInOffHand(totem);
        }
        health = 1.0;
        clearEffects();
        addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 900, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1));
        addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0));
        setAbsorptionAmount(Math.max(getAbsorptionAmount(), 4.0));
        world.playSound(getLocation(), Sound.ITEM_TOTEM_USE, 1.0F, 1.0F);
    }

    /**
     * Death: PlayerDeathEvent (drops = his items), the inventory empties unless kept, the drops
     * fall, the death message goes to everyone. He stays dead until respawn().
     */
    @Override
    void die(String message) {
        health = 0;
        dead = true;
        if (openView != null) closeInventory(InventoryCloseEvent.Reason.DEATH);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir()) drops.add(item.clone());
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, message);
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            inventory.clear();
            for (ItemStack drop : event.getDrops()) {
                if (drop != null && !drop.getType().isAir()) world.dropItemNaturally(getLocation(), drop);
            }
        }
        String said = event.getDeathMessage();
        if (said != null && !said.isEmpty()) {
            for (HostPlayer player : server.onlinePlayers()) player.sendMessage(said);
        }
    }

    /**
     * The respawn screen's button: PlayerRespawnEvent (at the first world's spawn), full health,
     * no effects, moved to where the event says; a world change fires
     * PlayerChangedWorldEvent. Does nothing while alive.
     */
    public void respawn() {
        if (!dead || !online) return;
        Location spawn = server.defaultWorld().getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, spawn, false);
        server.getPluginManager().callEvent(event);
        Location to = event.getRespawnLocation() == null ? spawn : event.getRespawnLocation().clone();
        dead = false;
        health = maxHealth;
        fallDistance = 0;
        clearEffects();
        World before = world;
        moveTo(to);
        if (world != before) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, before));
            server.showWorld(this);
        }
    }

    // ------------------------------------------------------------------ player state

    @Override public String getName() { return name; }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override public boolean isOnline() { return online; }

    void markOffline() {
        online = false;
    }

    @Override public long getFirstPlayed() { return record.firstPlayed; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return server.isOp(getUniqueId()); }
    @Override public void setOp(boolean value) { server.setOp(getUniqueId(), name, value); }

    /** Grants or denies one permission outright (what a permissions plug-in would do). */
    public void setPermission(String permission, boolean value) {
        grants.put(permission.toLowerCase(Locale.ENGLISH), value);
    }

    @Override
    public boolean hasPermission(String name) {
        return ((HostPluginManager) server.getPluginManager()).holds(grants, isOp(), name);
    }

    /** Shows him an entity hidden by default; if it was hidden from him, its spawn packet goes out. */
    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        boolean before = canSee(entity);
        shown.add(entity.getUniqueId());
        if (!before && entity.isValid() && entity.getWorld() == world) {
            try {
                standin.host.console.PacketFlows.shown(this, entity);
            } catch (RuntimeException | LinkageError failed) {
                server.getLogger().log(java.util.logging.Level.WARNING, "Spawn packet of " + entity + " failed", failed);
            }
        }
    }

    /** Entities visible by default, and the ones shown to him. */
    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() || shown.contains(entity.getUniqueId());
    }

    /** The round trip the client reports; the host's clients answer at once. */
    @Override public int getPing() { return ping; }

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        this.scoreboard = scoreboard;
    }

    @Override
    public String toString() {
        return "HostPlayer{name=" + name + ", id=" + getEntityId() + "}";
    }
}
