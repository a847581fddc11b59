/*
 * Dispatches the data subcommands to the DatasetStore from plugin.datasets() and replies with
 * inline tagged text. Players are enrolled while online with a label. Training starts with a
 * schema of both, old, new or auto. Stop returns one future per session, and each outcome is
 * replied when it completes. Names become roster entries or uuids by trying the roster name first,
 * then loaded player data, then the server's cache of offline players, which is why rem and delete
 * can reach someone who is offline. Tab completion follows the same argument positions.
 */
package me.everyone.oculusai.command.sub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.player.PlayerData;
import me.everyone.oculusai.storage.DatasetStore;

import org.bukkit.command.CommandSender;

/**
 * {@code /ai ml data add cheater|legit <player>} signs players up for
 * recording, {@code train} starts it, and {@code stop} ends it and sends every
 * capture to the service. {@code list}, {@code rem} and {@code delete} manage
 * the roster and the stored data.
 */
public final class DataCommand extends SubCommand {

    public DataCommand(OculusAI plugin) {
        super(plugin, "data", List.of("dataset"), "oculusai.data",
                "/ai ml data add|rem|train|stop|list ...",
                "Record and label training data.", false);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // An empty argument list is handled here, before args[0] is read by the switch.
        if (args.length == 0) { usage(sender); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> add(sender, args);
            case "rem", "remove" -> remove(sender, args);
            case "train", "start" -> start(sender, args);
            case "stop" -> stop(sender);
            case "list" -> list(sender);
            case "delete" -> delete(sender, args);
            default -> usage(sender);
        }
    }

    private void add(CommandSender sender, String[] args) {
        // DatasetStore.isLabel decides which labels pass, and the lowercased form is what gets
        // stored.
        if (args.length < 3 || !DatasetStore.isLabel(args[1])) {
            reply(sender, "<white>Usage: <accent>/ai ml data add cheater|legit &lt;player&gt;");
            return;
        }
        PlayerData data = plugin.data().byName(args[2]);
        if (data == null) { reply(sender, "<white>That player is not online."); return; }
        String label = args[1].toLowerCase(Locale.ROOT);
        plugin.datasets().enrol(data, label);
        // collecting() is read after enrol, so the text tells whether a recording already running
        // has taken the new player in.
        reply(sender, "<white>Signed up <accent>" + data.name() + "<white> as <accent>" + label
                + "<white>." + (plugin.datasets().collecting()
                ? " <white>Recording already running, they joined it."
                : " <white>Start with <accent>/ai ml data train<white>."));
    }

    private void remove(CommandSender sender, String[] args) {
        if (args.length < 2) { reply(sender, "<white>Usage: <accent>/ai ml data rem &lt;player&gt;"); return; }
        // Only takes the player off the roster; stored data goes with `delete cheater|legit`.
        DatasetStore.RosterEntry entry = rosterEntry(args[1]);
        if (entry == null) {
            reply(sender, "<white>Nobody called <accent>" + args[1] + "<white> is on the roster.");
            return;
        }
        // The boolean from unenrol picks the reply; false gets "They were not on it."
        boolean removed = plugin.datasets().unenrol(entry.uuid());
        reply(sender, removed
                ? "<white>Removed <accent>" + entry.name() + "<white> from the roster."
                : "<white>They were not on it.");
    }

    private void start(CommandSender sender, String[] args) {
        // `both` runs one capture as two sessions: old for the column
        // models, new for the trajectory model.
        int schema = DatasetStore.BOTH;
        // With no schema word, BOTH is used.
        if (args.length > 1) {
            schema = DatasetStore.parseSchema(args[1]);
            // Only an unknown name is rejected; auto passes on and is resolved when shown.
            if (schema == DatasetStore.UNKNOWN) {
                reply(sender, "<white>Usage: <accent>/ai ml data train [both|old|new|auto]");
                return;
            }
        }
        // The roster check comes after schema parsing, so a bad schema name gets the usage line
        // even when nobody is signed up.
        if (plugin.datasets().roster().isEmpty()) {
            reply(sender, "<white>Nobody is signed up. <accent>/ai ml data add cheater|legit &lt;player&gt;");
            return;
        }
        // The schema is stored only after both checks pass, so a rejected command leaves the
        // previous schema in place.
        plugin.datasets().setSchema(schema);
        int started = plugin.datasets().start(sender);
        // Read after start. Only an AUTO choice shows it, as the resolved name plus " (auto)". Any
        // other choice is shown by its own name.
        int resolved = plugin.datasets().effectiveSchema();
        String shown = schema == DatasetStore.AUTO
                ? DatasetStore.schemaName(resolved) + " (auto)" : DatasetStore.schemaName(schema);
        reply(sender, "<white>Recording <accent>" + started + "<white> player(s) as <accent>" + shown
                + "<white>. Windows are only taken while they fight - <accent>/ai ml data stop<white> saves everything.");
        // Only BOTH gets the extra line explaining the two sessions.
        if (schema == DatasetStore.BOTH) {
            reply(sender, "<white>  One capture, two sessions: <accent>old<white> trains the column models, <accent>new<white> the trajectory one.");
        }
    }

    private void stop(CommandSender sender) {
        // A null stored count means the service refused that session; otherwise the number of
        // windows saved is shown, one line per session name.
        var results = plugin.datasets().stop();
        if (results.isEmpty()) {
            reply(sender, "<white>Stopped. Nothing captured - windows are only taken while the players are actually fighting.");
            return;
        }
        reply(sender, "<white>Stopped, sending <accent>" + results.size() + "<white> session(s)...");
        results.forEach((name, future) -> future.thenAccept(stored -> reply(sender,
                stored == null
                        ? "<accent>" + name + "<white>: the service refused the session."
                        : "<accent>" + name + "<white>: <accent>" + stored + "<white> windows saved.")));
    }

    private void list(CommandSender sender) {
        Collection<DatasetStore.RosterEntry> roster = plugin.datasets().roster();
        if (roster.isEmpty()) { reply(sender, "<white>Roster is empty."); return; }
        reply(sender, "<white>Roster " + (plugin.datasets().collecting() ? "(recording)" : "(idle)") + ":");
        for (DatasetStore.RosterEntry entry : roster) {
            // The count comes from the player's loaded data, so a roster entry without loaded data
            // shows "offline" instead of a number.
            PlayerData data = plugin.data().get(entry.uuid());
            String captured = data == null ? "offline" : data.recordedCount() + " windows";
            sender.sendMessage(Msg.parse(accented(
                    "<white> - <accent>" + entry.name() + "<white> - " + entry.label() + " - " + captured)));
        }
    }

    private void delete(CommandSender sender, String[] args) {
        if (args.length < 3 || !DatasetStore.isLabel(args[1])) {
            reply(sender, "<white>Usage: <accent>/ai ml data delete cheater|legit &lt;player&gt;");
            return;
        }
        // The label is lowercased before the lookup, matching how add stores it.
        String label = args[1].toLowerCase(Locale.ROOT);
        // A roster entry carries the uuid, so the player need not be online.
        // Off the roster, `uuidOf` resolves the name if the server knows it.
        DatasetStore.RosterEntry entry = rosterEntry(args[2]);
        if (entry != null) { deleteStored(sender, entry.uuid(), entry.name(), label); return; }
        // Reached only when the name is not on the roster, by name or by uuid.
        UUID uuid = uuidOf(args[2]);
        if (uuid == null) {
            reply(sender, "<white>Nobody called <accent>" + args[2] + "<white> is known to this server.");
            return;
        }
        // No roster name exists here, so the name as typed is shown.
        deleteStored(sender, uuid, args[2], label);
    }

    private void deleteStored(CommandSender sender, UUID uuid, String name, String label) {
        // The uuid goes over as a string with the lowercase label; a null result means no answer
        // or a refusal, anything else is the count deleted.
        plugin.datasets().remove(uuid.toString(), label).thenAccept(removed -> reply(sender,
                removed == null
                        ? "<white>The service did not answer or refused the change."
                        : "<white>Deleted <accent>" + removed + "<white> stored <accent>" + label
                                + "<white> windows for <accent>" + name + "<white>."));
    }

    /**
     * The roster entry for a player - first by the name on the roster, then by
     * the uuid the name resolves to.
     */
    private DatasetStore.RosterEntry rosterEntry(String name) {
        DatasetStore.RosterEntry entry = plugin.datasets().entryByName(name);
        if (entry != null) return entry;
        // Falls back to the uuid, so a name that differs from the one stored on the roster can
        // still find the entry.
        UUID uuid = uuidOf(name);
        return uuid == null ? null : plugin.datasets().entry(uuid);
    }

    /** A name resolved to the id it was seen under, or null if it is unknown. */
    private UUID uuidOf(String name) {
        // Null or blank names return null before any lookup.
        if (name == null || name.isBlank()) return null;
        PlayerData online = plugin.data().byName(name);
        if (online != null) return online.uuid();
        try {
            // getOfflinePlayerIfCached only consults the server's cache and gives null for a name
            // it has not seen; an IllegalArgumentException is also turned into null, so such input
            // counts as unknown.
            var cached = plugin.getServer().getOfflinePlayerIfCached(name);
            return cached == null ? null : cached.getUniqueId();
        } catch (IllegalArgumentException refused) {
            return null;
        }
    }

    /** Names on the roster matching what has been typed, for tab completion. */
    private List<String> rosterNames(String partial) {
        String lower = partial.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (DatasetStore.RosterEntry entry : plugin.datasets().roster()) {
            // Entries with no name are skipped, and matching is a case-insensitive prefix test.
            if (entry.name() != null && entry.name().toLowerCase(Locale.ROOT).startsWith(lower)) {
                names.add(entry.name());
            }
        }
        return names;
    }

    private void usage(CommandSender sender) {
        reply(sender, "<accent>1. <white>Sign the cast up:");
        reply(sender, "   <accent>/ai ml data add cheater &lt;player&gt;");
        reply(sender, "   <accent>/ai ml data add legit &lt;player&gt;");
        reply(sender, "<accent>2. <white>Run it: <accent>/ai ml data train <white>... they fight ... <accent>/ai ml data stop");
        reply(sender, "   <white>Stopping sends every capture to the service straight away.");
        reply(sender, "   <white>By default one capture becomes two sessions, one per schema:");
        reply(sender, "   <accent>old<white> is the window columns, which the column models read;");
        reply(sender, "   <accent>new<white> is those plus the raw ticks, which the trajectory model reads.");
        reply(sender, "   <white>Name one - <accent>/ai ml data train old<white> - only to record just it.");
        reply(sender, "   <white>Two or three short sessions per player beats one long one.");
        reply(sender, "<white>Also: <accent>list<white>, <accent>rem &lt;player&gt;<white> (off the roster),");
        reply(sender, "<white><accent>delete cheater|legit &lt;player&gt;<white> (drop stored data).");
        reply(sender, "<white>Train the model in <accent>/oai dashboard<white>.");
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("add", "rem", "train", "stop", "list", "delete"));
            // The typed word is lowercased and the options are already lowercase, so the prefix
            // test ignores case.
            options.removeIf(option -> !option.startsWith(args[0].toLowerCase(Locale.ROOT)));
            return options;
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("train") || args[0].equalsIgnoreCase("start"))) {
            // Offered after train or start, matching the words parseSchema is asked about.
            List<String> versions = new ArrayList<>(List.of("both", "old", "new", "auto"));
            versions.removeIf(version -> !version.startsWith(args[1].toLowerCase(Locale.ROOT)));
            return versions;
        }
        // add and delete take a label second and a name third; the other actions take at most a
        // name second.
        boolean needsLabel = args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("delete");
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("rem") || args[0].equalsIgnoreCase("remove")) {
                return rosterNames(args[1]);
            }
            // Any other action, stop or list for instance, is offered roster and online names
            // here.
            if (!needsLabel) return knownNames(args[1]);
            List<String> labels = new ArrayList<>(List.of("cheater", "legit"));
            labels.removeIf(label -> !label.startsWith(args[1].toLowerCase(Locale.ROOT)));
            return labels;
        }
        if (args.length == 3 && needsLabel) {
            // Signing up needs someone online; dropping stored data does not.
            return args[0].equalsIgnoreCase("delete") ? knownNames(args[2]) : onlineNames(args[2]);
        }
        return List.of();
    }

    /** Roster names first, then online players not already listed. */
    private List<String> knownNames(String partial) {
        // Duplicates are dropped by exact string, so roster "Steve" and online "Steve" appear
        // once, while "steve" and "Steve" both appear.
        List<String> names = new ArrayList<>(rosterNames(partial));
        for (String name : onlineNames(partial)) {
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }
}
