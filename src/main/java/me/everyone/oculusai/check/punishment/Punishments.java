package me.everyone.oculusai.check.punishment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Platform;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class Punishments implements Service {

    private final OculusAI plugin;

    /** Last time each player was punished, for the cooldown. */
    private final Map<UUID, Long> lastPunished = new ConcurrentHashMap<>();

    /** Players whose send-off is playing right now. */
    private final Set<UUID> held = ConcurrentHashMap.newKeySet();

    public Punishments(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void disable() {
        lastPunished.clear();
        held.clear();
    }

    /** Whether the player is in the middle of a send-off. */
    public boolean isHeld(UUID uuid) {
        return held.contains(uuid);
    }

    /** Punishes a player whose buffer has tripped, unless something exempts them or the cooldown is running. */
    public void handle(PlayerData data) {
        // Checks run cheapest first; the cooldown is only stamped once every exemption has passed.
        if (!plugin.config().analysisEnabled() || !plugin.config().punishmentEnabled()) return;
        Player player = data.player();
        if (!player.isOnline()) return;
        if (plugin.bypass().isBypassed(player)) return;

        if (data.recording() && plugin.config().punishmentSkipWhileRecording()) return;

        long now = System.currentTimeMillis();

        // New players, and those with no known first join, are not punished during the grace period.
        long grace = plugin.config().firstJoinGraceMs();
        if (grace > 0) {
            long firstPlayed = player.getFirstPlayed();
            // A first-join time of zero or less counts as unknown and is treated as still inside
            // the grace period.
            if (firstPlayed <= 0 || now - firstPlayed < grace) return;
        }

        long cooldown = plugin.config().punishmentCooldownMs();
        Long last = lastPunished.get(data.uuid());
        if (last != null && now - last < cooldown) return;
        // Stamped before execute, so the cooldown also covers a punishment that goes no further,
        // such as a player who just went offline.
        lastPunished.put(data.uuid(), now);

        execute(data);
    }

    /**
     * Kicks or bans a player by hand, on behalf of a staff member rather than a detection.
     *
     * <p>The cooldown and the ban threshold do not apply, but a ban still starts the player's count over.
     *
     * @return whether the player was online
     */
    public boolean manual(Player player, boolean ban, String reason, String by) {
        if (!player.isOnline()) return false;
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        // Map.of rejects nulls, so reason and by must not be null.
        Map<String, String> fill = Map.of("player", name, "reason", reason, "by", by);

        plugin.history().note(uuid, name, "punish", (ban ? "manual ban by " : "manual kick by ") + by + ": " + reason);

        PlayerData suspect = plugin.data().get(player);
        if (suspect != null) plugin.replays().capture(suspect, ban ? "manual-ban" : "manual-kick");

        // Stays true except when a configured ban command replaces the send-off.
        boolean sendOff = true;
        boolean stripped = plugin.config().punishmentStrip();
        if (ban) {
            String configured = Msg.fill(plugin.config().punishmentBanCommand(), fill).trim();
            // With no ban command configured, the vanilla ban is used and it gets the send-off.
            boolean vanilla = configured.isBlank();
            String banCommand = vanilla ? "ban " + name + " " + reason : configured;

            if (vanilla) {
                show(player, stripped, () -> run(banCommand));
            } else {
                sendOff = false;
                run(banCommand);
            }

            // Marked straight away, while the show may still be playing and before the ban command
            // has run.
            plugin.banCounter().banned(uuid);
        } else {
            show(player, stripped, () -> plugin.platform().onEntity(player, () -> kick(player, reason)));
        }

        plugin.getLogger().info(by + (ban ? " banned " : " kicked ") + name
            + (sendOff && stripped ? " with the send-off" : "") + ": " + reason);

        String broadcast = plugin.lang().text(ban ? "manual.broadcast-ban" : "manual.broadcast-kick", fill);
        if (!broadcast.isBlank()) plugin.alerts().announce(plugin.config().prefix() + broadcast);

        return true;
    }

    /** Clears the cooldown and hold for a player. */
    public void forget(UUID uuid) {
        lastPunished.remove(uuid);
        held.remove(uuid);
    }

    private void execute(PlayerData data) {
        Player player = data.player();
        if (!player.isOnline()) return;

        plugin.history().note(data.uuid(), data.name(), "punish",
            "buffer " + Msg.round(data.buffer(), 1) + ", p " + Msg.probability(data.probability()));

        plugin.replays().capture(data, "punish");

        int banThreshold = plugin.config().punishmentBanAfter();
        // Punishments are only counted when auto-bans are on.
        int count = banThreshold > 0 ? plugin.banCounter().record(data.uuid()) : plugin.banCounter().count(data.uuid());
        boolean banned = banThreshold > 0 && count >= banThreshold;

        Map<String, String> fill = Map.of(
            "player", data.name(), "probability", Msg.probability(data.probability()),
            "buffer", Msg.round(data.buffer(), 1), "punishments", Integer.toString(count)
        );

        // A configured command replaces the plugin's own kick.
        String command = Msg.fill(plugin.config().punishmentCommand(), fill).trim();

        if (banned) {
            String configured = Msg.fill(plugin.config().punishmentBanCommand(), fill).trim();

            // With no ban command configured, the vanilla ban is used and it gets the send-off.
            boolean vanilla = configured.isBlank();
            // The vanilla ban carries the same text as the kick message.
            String banCommand = vanilla ? "ban " + data.name() + " " + reason(fill) : configured;

            // Stripping only comes with the vanilla ban; a configured ban command gets neither the
            // show nor the strip.
            boolean stripped = vanilla && plugin.config().punishmentStrip();
            if (vanilla) {
                show(player, stripped, () -> run(banCommand));
            } else {
                run(banCommand);
            }

            // Start the count again so that a repeat offender works their way up to the next ban.
            plugin.banCounter().banned(data.uuid());
            plugin.getLogger().info((stripped ? "Stripped, killed and banned " : "Banned ") + data.name()
                + " after " + count + " punishment(s): " + banCommand);
        } else if (command.isBlank()) {
            boolean stripped = plugin.config().punishmentStrip();
            show(player, stripped, () -> plugin.platform().onEntity(player, () -> kick(player, fill)));
            plugin.getLogger().info((stripped ? "Stripped, killed and kicked " : "Kicked ") + data.name());
        } else {
            run(command);
            plugin.getLogger().info("Executed punishment command for " + data.name() + ": " + command);
        }

        String broadcast = plugin.config().punishmentBroadcast();
        if (!broadcast.isBlank()) plugin.alerts().announce(Msg.parse(plugin.config().prefix() + broadcast, fill));

        // The outcome reported is "ban", "kick" or "command", matching the branch taken above.
        plugin.api().reportKick(data.name(), data.uuid().toString(), data.probability(), data.buffer(), banned ? "ban" : (command.isBlank() ? "kick" : "command"));
    }

    /** Runs a command as the console, without any leading slash. Blank commands are ignored. */
    private void run(String command) {
        // Only one leading slash is removed; a bare "/" becomes blank and is skipped.
        String resolved = command.startsWith("/") ? command.substring(1) : command;
        if (resolved.isBlank()) return;
        // Console commands go through the global scheduler rather than the player's.
        plugin.platform().onGlobal(() -> plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), resolved));
    }

    /**
     * Plays a sequence on a player.
     *
     * <p>{@code onStart} runs once when it begins, on the player's entity scheduler, {@code onFrame} runs on every
     * tick with the tick number, and {@code atEnd} runs once when the sequence's ticks have passed. {@code onStart}
     * and {@code onFrame} may be null.
     */
    public void playShow(Player player, String chosen, Runnable onStart, IntConsumer onFrame,
        Runnable atEnd) {
        int total = Animations.ticks(chosen);
        // For none, onStart is queued on the player's scheduler and atEnd follows a tick later,
        // with no frames.
        if (total <= 0) {
            // No sequence to play, so start and end follow each other right away.
            if (onStart != null) plugin.platform().onEntity(player, onStart);
            plugin.ticks().after(1L, atEnd);
            return;
        }

        plugin.platform().onEntity(player, () -> {
            Animations.start(player, chosen);
            if (onStart != null) onStart.run();
        });

        AtomicInteger tick = new AtomicInteger();
        // Frames are numbered from 1, so a modulo check on the tick number never fires on a zeroth
        // frame.
        Platform.Cancellable frames = plugin.platform().entityRepeating(player, 1L, 1L, () -> {
            int n = tick.incrementAndGet();
            Animations.frame(player, chosen, n, total);
            if (onFrame != null) onFrame.accept(n);
        });

        // Stops the frames, plays the finale on the player's entity scheduler, then hands over to the caller.
        plugin.ticks().after(total, () -> {
            frames.cancel();
            plugin.platform().onEntity(player, () -> {
                if (player.isOnline()) {
                    Location where = player.getLocation();
                    Animations.finish(where.getWorld(), where, chosen);
                }
            });
            atEnd.run();
        });
    }

    /**
     * The whole send-off, start to disconnect.
     *
     * <p>When {@code stripped} is set, the player's items are taken at the start and dropped a few at a time over
     * the show; whatever is left drops at the end, and the player is killed before the disconnect.
     */
    private void show(Player player, boolean stripped, Runnable disconnect) {
        String chosen = Animations.pick(plugin.config().punishmentAnimation());

        // Picked once, so everything below keys off one value rather than re-rolling per use.
        UUID uuid = player.getUniqueId();
        int total = Animations.ticks(chosen);
        // Only a sequence with ticks marks the player as held; none never does.
        if (total > 0) held.add(uuid);
        int spillEvery = total > 0 ? Animations.spillEvery(chosen) : 0;
        List<ItemStack> waiting = new ArrayList<>();
        // Held in an array so the lambdas can read what before computes. It starts at MAX_VALUE,
        // and it is only read when before has set it.
        int[] perBeat = {Integer.MAX_VALUE};

        Runnable before = stripped ? () -> {
            waiting.addAll(takeEverything(player));
            if (spillEvery <= 0) {
                // No beat to spill on, so everything drops at once.
                release(player, waiting, waiting.size());
                return;
            }
            // Items are spread across the beats, rounding up. With 50 ticks at every 5, that is 10
            // beats, and 23 items give 3 per beat.
            int beats = Math.max(1, total / spillEvery);
            perBeat[0] = Math.max(1, (waiting.size() + beats - 1) / beats);
        } : null;

        IntConsumer onFrame = stripped && spillEvery > 0
            ? tick -> { if (tick % spillEvery == 0) release(player, waiting, perBeat[0]); }
            : null;

        playShow(player, chosen, before, onFrame, () -> {
            // The hold ends before the finale and the disconnect run.
            held.remove(uuid);
            plugin.platform().onEntity(player, () -> {
                if (!player.isOnline()) return;
                if (stripped) {
                    // Whatever the beats did not drop goes first, then the player's current
                    // inventory.
                    release(player, waiting, waiting.size());
                    // Anything the player picked up during the show goes too.
                    release(player, takeEverything(player), Integer.MAX_VALUE);
                    // Killed only after everything has been dropped, so the inventory is already
                    // empty.
                    player.setHealth(0.0D);
                }
            });
            // Disconnects one tick later, after the drops and kill queued above.
            plugin.ticks().after(1L, disconnect);
        });
    }

    /** Drops up to count of the held items; nothing when their owner is gone. */
    private void release(Player player, List<ItemStack> waiting, int count) {
        if (waiting.isEmpty() || !player.isOnline()) return;
        Location where = player.getLocation();
        World world = where.getWorld();
        if (world == null) return;
        Location from = where.clone().add(0, 1, 0);
        for (int i = 0; i < count && !waiting.isEmpty(); i++) {
            // Items come off the front of the list, in the order they were collected: contents,
            // armour, then off-hand.
            dropOne(world, from, waiting.remove(0));
        }
    }

    private void kick(Player player, Map<String, String> fill) {
        kick(player, reason(fill));
    }

    /** The configured kick message, or a default one when none is set. */
    private String reason(Map<String, String> fill) {
        String message = Msg.fill(plugin.config().punishmentKickMessage(), fill).trim();
        return message.isBlank()
            ? "[anticheat.example] You are suspected of using cheats. If you believe this is a mistake, please contact a server administrator."
            : message;
    }

    private void kick(Player player, String reason) {
        if (player.isOnline()) player.kickPlayer(Msg.parse(reason));
    }

    /** Empties the player's inventory, armour and off-hand, and returns the stacks that were in them. */
    private List<ItemStack> takeEverything(Player player) {
        PlayerInventory inventory = player.getInventory();

        List<ItemStack> taken = new ArrayList<>();
        // The storage slots alone: getContents() also holds armour and off-hand, as fresh copies
        // that the identity check below would not catch, so they would drop twice.
        collect(taken, inventory.getStorageContents());
        collect(taken, inventory.getArmorContents());
        // The off-hand is wrapped in an array so it passes through the same filter as the other
        // slots.
        collect(taken, new ItemStack[] {inventory.getItemInOffHand()});

        // Gone from them, and held here rather than dropped, so that the floor gets them a beat at a time instead
        // of one pile.
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItemInOffHand(null);

        Location where = player.getLocation();
        if (!taken.isEmpty()) {
            // The spill sound plays only when something was actually taken.
            Animations.spilled(where.getWorld(), where.clone().add(0, 1, 0));
        }
        return taken;
    }

    /** Adds the non-empty stacks, skipping any that are already in the list. */
    private void collect(List<ItemStack> into, ItemStack[] stacks) {
        if (stacks == null) return;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType().isAir()) continue;
            boolean seen = false;
            for (ItemStack already : into) {
                // Compared by identity, not equals, so two equal stacks from different slots are
                // both kept; only the same stack object met twice is skipped.
                if (already == stack) { seen = true; break; }
            }
            if (!seen) into.add(stack);
        }
    }

    /** Drops a copy of the stack with a scattering velocity. */
    private void dropOne(World world, Location at, ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return;
        // A clone is dropped, so the item on the ground does not share its stack object with the
        // list.
        Item dropped = world.dropItem(at, stack.clone());
        dropped.setVelocity(Animations.spill());
    }
}
