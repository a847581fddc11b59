/*
 * Dispatches crystal dataset actions by their first argument to the CrystalDataset that
 * plugin.crystalData() returns on each call. Players are enrolled with a cheater or legit label
 * while online, and start runs only when the roster has someone on it. Stop hands back one future
 * per recorded session, and each one's outcome is reported to the sender once it completes. All
 * replies are looked up by message key.
 */
package me.everyone.oculusai.command.sub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;
import me.everyone.oculusai.player.PlayerData;
import me.everyone.oculusai.storage.CrystalDataset;

import org.bukkit.command.CommandSender;

/**
 * {@code /ai ml crystal add cheater|legit <player>} enrols players for the
 * crystal PvP dataset, {@code train} starts recording, and {@code stop} sends
 * the recorded sessions to the service.
 */
public final class CrystalDataCommand extends SubCommand {

    /**
     * Only these five are suggested; the aliases "remove" and "start" are accepted by execute but
     * never offered.
     */
    private static final List<String> ACTIONS = List.of("add", "rem", "train", "stop", "list");

    public CrystalDataCommand(OculusAI plugin) {
        super(plugin, "datacrystal", List.of("crystaldata"),
                "oculusai.data", "/ai ml crystal add|rem|train|stop|list",
                "Record the crystal PvP dataset (CrystalAura, AutoCrystal).", false);
    }

    private CrystalDataset dataset() { return plugin.crystalData(); }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // No argument becomes the empty action, which falls through to the usage reply.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "add"            -> add(sender, args);
            case "rem", "remove"  -> remove(sender, args);
            case "train", "start" -> start(sender);
            case "stop"           -> stop(sender);
            case "list"           -> list(sender);
            default               -> replyKey(sender, "crystal-data.usage");
        }
    }

    private void add(CommandSender sender, String[] args) {
        // Needs a label and a name, with the label matched ignoring case, so "Cheater" is accepted
        // and stored as "cheater".
        if (args.length < 3 || !(args[1].equalsIgnoreCase("cheater") || args[1].equalsIgnoreCase("legit"))) {
            replyKey(sender, "crystal-data.usage");
            return;
        }
        // byName only finds players whose data is loaded, and a miss is reported with the offline
        // message.
        PlayerData data = plugin.data().byName(args[2]);
        if (data == null) {
            replyKey(sender, "shared.player-offline");
            return;
        }
        String label = args[1].toLowerCase(Locale.ROOT);
        dataset().enrol(data, label);
        replyKey(sender, "crystal-data.added", Map.of("player", data.name(), "label", label));
    }

    private void remove(CommandSender sender, String[] args) {
        // Removal looks the name up on the roster, so the player need not be online; with no name
        // given, "?" stands in for it in the reply.
        CrystalDataset.Entry entry = args.length < 2 ? null : dataset().byName(args[1]);
        if (entry == null) {
            replyKey(sender, "crystal-data.unknown", Map.of("player", args.length < 2 ? "?" : args[1]));
            return;
        }
        dataset().unenrol(entry.uuid());
        replyKey(sender, "crystal-data.removed", Map.of("player", entry.name()));
    }

    private void start(CommandSender sender) {
        // An empty roster stops start before the dataset is touched.
        if (dataset().roster().isEmpty()) {
            replyKey(sender, "crystal-data.empty");
            return;
        }
        int started = dataset().start();
        replyKey(sender, "crystal-data.started", Map.of("value", Integer.toString(started)));
    }

    private void stop(CommandSender sender) {
        // When the service does not accept crystal data, the dataset is not stopped at all, so any
        // recording keeps running.
        if (!dataset().serviceAccepts()) {
            replyKey(sender, "crystal-data.service-old");
            return;
        }
        var results = dataset().stop();
        if (results.isEmpty()) {
            replyKey(sender, "crystal-data.nothing");
            return;
        }
        replyKey(sender, "crystal-data.sending", Map.of("value", Integer.toString(results.size())));
        // Each reply is handed to plugin.mainThread() instead of being sent from the thread that
        // completes the future; a null stored count is shown as a failure with value "0".
        results.forEach((name, future) -> future.thenAccept(stored ->
                plugin.mainThread().run(() -> replyKey(sender,
                        stored == null ? "crystal-data.failed" : "crystal-data.saved",
                        Map.of("player", name, "value", stored == null ? "0" : stored.toString())))));
    }

    private void list(CommandSender sender) {
        if (dataset().roster().isEmpty()) {
            replyKey(sender, "crystal-data.empty");
            return;
        }
        // The header says whether recording is running, and one line per roster entry follows.
        replyKey(sender, dataset().collecting()
                ? "crystal-data.list-recording" : "crystal-data.list-idle");
        for (CrystalDataset.Entry entry : dataset().roster()) {
            // A negative count is shown as "offline"; zero or more is shown as the number.
            int recorded = dataset().recorded(entry.uuid());
            replyKey(sender, "crystal-data.list-line", Map.of("player", entry.name(),
                    "label", entry.label(),
                    "value", recorded < 0 ? "offline" : Integer.toString(recorded)));
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) return filter(ACTIONS, args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            return filter(List.of("cheater", "legit"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            return onlineNames(args[2]);
        }
        // Any first word beginning with "rem", so both rem and remove, gets roster names
        // suggested.
        if (args.length == 2 && args[0].toLowerCase(Locale.ROOT).startsWith("rem")) {
            List<String> names = new ArrayList<>();
            for (CrystalDataset.Entry entry : dataset().roster()) names.add(entry.name());
            return filter(names, args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps each option's own casing and order; an empty typed
     * string keeps every option.
     */
    private static List<String> filter(List<String> options, String typed) {
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(option);
        return out;
    }
}
