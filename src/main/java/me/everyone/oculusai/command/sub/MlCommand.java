/*
 * Routes the ml subcommand: dataset recording goes to an aim handler (DataCommand) and a crystal
 * handler (CrystalDataCommand), and model switching goes through the plugin's API client. A stored
 * dataset type (default, crystal or both) decides which handler or handlers receive the data
 * arguments. The type is kept in config under ml.datatype, so it survives restarts. Dataset
 * actions and their completions are gated by canUseDatasets, while change stays open and checks
 * its own permission only when switching. Tab completion follows the same routing and merges both
 * handlers' suggestions.
 */
package me.everyone.oculusai.command.sub;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;
import me.everyone.oculusai.network.ApiClient;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public final class MlCommand extends SubCommand {

    /**
     * Valid dataset types; contains is case-sensitive, so user input is lowercased before any
     * lookup.
     */
    private static final List<String> TYPES = List.of("default", "crystal", "both");

    private final DataCommand aim;
    private final CrystalDataCommand crystal;
    /**
     * Current routing for /ai ml data; only the datatype action changes it, and it also writes the
     * new value to config.
     */
    private String type;

    public MlCommand(OculusAI plugin) {
        super(plugin, "ml", List.of("dataset", "data"), null, "/ai ml <data|datatype|change> ...",
                "Record training data or switch aim models.", false);
        this.aim = new DataCommand(plugin);
        this.crystal = new CrystalDataCommand(plugin);
        this.type = plugin.getConfig().getString("ml.datatype", "default");
        // An unknown config value such as "crystals" falls back to default, so type always holds
        // one of TYPES.
        if (!TYPES.contains(type)) type = "default";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            // Dataset hints are hidden from senders who may only change models.
            if (canUseDatasets(sender)) {
                reply(sender, "<white>Usage: <accent>/ai ml data add|train|stop|rem|list");
                reply(sender, "<white>Dataset: <accent>/ai ml datatype default|crystal|both");
            }
            reply(sender, "<white>Model: <accent>/ai ml change [model]");
            return;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // Change is handled before the dataset gate, so any sender can at least list models.
        if (action.equals("change")) { changeModel(sender, rest); return; }
        if (!canUseDatasets(sender)) { reply(sender, "<white>Usage: <accent>/ai ml change [model]"); return; }
        if (action.equals("datatype")) {
            // One valid argument sets and saves the type; no argument just reports it; anything
            // else prints usage.
            if (rest.length == 1 && TYPES.contains(rest[0].toLowerCase(Locale.ROOT))) {
                type = rest[0].toLowerCase(Locale.ROOT);
                plugin.getConfig().set("ml.datatype", type);
                plugin.saveConfig();
            } else if (rest.length != 0) {
                reply(sender, "<white>Usage: <accent>/ai ml datatype default|crystal|both"); return;
            }
            reply(sender, "<white>Dataset type: <accent>" + type); return;
        }
        // Default and crystal also work as direct actions that override the stored type for this
        // call only.
        if (!action.equals("data") && !action.equals("default") && !action.equals("crystal")) {
            reply(sender, "<white>Usage: <accent>/ai ml data|datatype|change"); return;
        }
        String selected = action.equals("data") ? type : action;
        if (rest.length == 0) {
            reply(sender, "<white>Usage: <accent>/ai ml data add|train|stop|rem|list"); return;
        }
        if (selected.equals("crystal") && rest[0].equalsIgnoreCase("delete")) {
            reply(sender, "<white>Deleting stored sessions is available in the dashboard."); return;
        }
        // Example with type both and "/ai ml data add x": aim gets [add, x], then crystal gets the
        // same array. With both, delete reaches only the aim handler; with crystal it was already
        // answered above.
        if (!selected.equals("crystal")) aim.execute(sender, rest);
        if (!selected.equals("default") && !rest[0].equalsIgnoreCase("delete")) {
            crystal.execute(sender, rest);
        }
    }

    private boolean canUseDatasets(CommandSender sender) {
        // The service's dataset flag is checked first; then console passes, and anyone else needs
        // both permissions.
        return plugin.api().datasetAccess() && (sender instanceof ConsoleCommandSender
                || sender.hasPermission("oculusai.command") && sender.hasPermission("oculusai.data"));
    }

    private void changeModel(CommandSender sender, String[] args) {
        List<ApiClient.ModelChoice> choices = plugin.api().allowedModels();
        // Permission is required only for switching; with no argument any sender reaches the
        // listing below.
        if (args.length == 1 && !(sender instanceof ConsoleCommandSender)
                && !sender.hasPermission("oculusai.command")) {
            replyKey(sender, "command.no-permission"); return;
        }
        if (args.length == 1) {
            for (ApiClient.ModelChoice choice : choices) {
                // Model commands match case-insensitively; locked and already-active models stop
                // before any request is sent.
                if (!choice.command().equalsIgnoreCase(args[0])) continue;
                if (!choice.allowed()) { reply(sender, "<white>This model is locked by the server plan."); return; }
                if (choice.id().equals(plugin.api().activeModelId())) {
                    reply(sender, "<white>Already active: <accent>" + choice.command()); return;
                }
                // The request completes asynchronously and the reply is handed to
                // plugin.mainThread(); a null or false result counts as rejected, like a failure.
                plugin.api().changeModel(choice).whenComplete((ok, failure) -> plugin.mainThread().run(() -> {
                    if (failure == null && Boolean.TRUE.equals(ok)) reply(sender, "<white>Active model: <accent>" + choice.command());
                    else reply(sender, "<white>Model change rejected by the service.");
                }));
                return;
            }
        }
        // An unmatched model name falls through to here and prints the listing; "—" stands for no
        // active or no allowed model.
        String active = choices.stream().filter(choice -> choice.id().equals(plugin.api().activeModelId()))
                .map(ApiClient.ModelChoice::command).findFirst().orElse("—");
        String available = String.join(", ", choices.stream().map(ApiClient.ModelChoice::command).toList());
        reply(sender, "<white>Active: <accent>" + active + "<white>. Allowed: <accent>"
                + (available.isEmpty() ? "—" : available));
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Default and crystal are accepted by execute but not suggested at the first position.
        if (args.length == 1) return filter(canUseDatasets(sender) ? List.of("data", "datatype", "change") : List.of("change"), args[0]);
        if (args.length < 2) return List.of();
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("change")) {
            return args.length == 2 ? filter(plugin.api().allowedModels().stream()
                    .map(ApiClient.ModelChoice::command).toList(), args[1]) : List.of();
        }
        if (!canUseDatasets(sender)) return List.of();
        if (action.equals("datatype")) return args.length == 2 ? filter(TYPES, args[1]) : List.of();
        if (!List.of("data", "default", "crystal").contains(action)) return List.of();
        String mode = action.equals("data") ? type : action;
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        // A LinkedHashSet drops suggestions both handlers share and keeps the aim handler's
        // entries first.
        Set<String> choices = new LinkedHashSet<>();
        if (!mode.equals("crystal")) choices.addAll(aim.complete(sender, rest));
        if (!mode.equals("default")) choices.addAll(crystal.complete(sender, rest));
        return List.copyOf(choices);
    }

    private static List<String> filter(List<String> options, String typed) {
        // Only the typed text is lowercased, so options must be lowercase to match; typing "Da"
        // offers data and datatype.
        String lower = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(lower)).toList();
    }
}
