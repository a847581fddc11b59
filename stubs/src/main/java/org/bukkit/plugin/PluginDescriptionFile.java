// Stand-in for org.bukkit.plugin.PluginDescriptionFile (Paper 1.20/1.21 API): plugin.yml, read
// as YAML: name, version, main, commands (with aliases, permission, usage) and permissions.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {

    private String name;
    private String main;
    private String version;
    private List<String> authors = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private List<Permission> permissions = new ArrayList<>();
    private PermissionDefault defaultPerm = PermissionDefault.OP;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        loadMap(asMap(load(stream)));
    }

    private static Object load(Object source) throws InvalidDescriptionException {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            return source instanceof InputStream in ? yaml.load(in) : yaml.load((Reader) source);
        } catch (YAMLException e) {
            // Bukkit's constructor lets the YAMLException through instead of wrapping it like
            // this.
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
    }

    private static Map<?, ?> asMap(Object object) throws InvalidDescriptionException {
        if (object instanceof Map<?, ?> map) return map;
        throw new InvalidDescriptionException(object + " is not properly structured.");
    }

    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        name = string(map, "name", true);
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        name = name.replace(' ', '_');
        version = string(map, "version", true);
        main = string(map, "main", true);
        if (main.startsWith("org.bukkit.")) throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(list(map.get("authors")));
        if (map.get("default-permission") != null) {
            PermissionDefault value = PermissionDefault.getByName(map.get("default-permission").toString());
            if (value == null) throw new InvalidDescriptionException("default-permission is not a valid choice");
            defaultPerm = value;
        }
        // A commands value or command entry that is not a map is skipped here, where Bukkit throws
        // that commands are of the wrong type; this map also stays modifiable, unlike Bukkit's.
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            for (Map.Entry<?, ?> command : commandMap.entrySet()) {
                Map<String, Object> commandProperties = new LinkedHashMap<>();
                if (command.getValue() instanceof Map<?, ?> props) {
                    for (Map.Entry<?, ?> entry : props.entrySet()) commandProperties.put(entry.getKey().toString(), entry.getValue());
                }
                commands.put(command.getKey().toString(), Collections.unmodifiableMap(commandProperties));
            }
        }
        // Nodes are built while loading, so an unknown default fails the whole file; Bukkit builds
        // them on the first getPermissions call and logs a bad node.
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            for (Map.Entry<?, ?> entry : permissionMap.entrySet()) {
                String node = entry.getKey().toString();
                String desc = null;
                PermissionDefault def = defaultPerm;
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> props) {
                    if (props.get("description") != null) desc = props.get("description").toString();
                    if (props.get("default") != null) {
                        PermissionDefault value = PermissionDefault.getByName(props.get("default").toString());
                        if (value == null) throw new InvalidDescriptionException("'default' key contained unknown value for " + node);
                        def = value;
                    }
                    if (props.get("children") instanceof Map<?, ?> kids) {
                        // Child values that are not true, nested maps included, become false here;
                        // Bukkit turns a nested map into a permission of its own.
                        for (Map.Entry<?, ?> kid : kids.entrySet()) children.put(kid.getKey().toString(), Boolean.TRUE.equals(kid.getValue()));
                    } else if (props.get("children") instanceof List<?> kids) {
                        for (Object kid : kids) children.put(kid.toString(), true);
                    }
                }
                permissions.add(new Permission(node, desc, def, children));
            }
        }
    }

    private static String string(Map<?, ?> map, String key, boolean required) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            if (required) throw new InvalidDescriptionException(key + " is not defined");
            return null;
        }
        return value.toString();
    }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Iterable<?> items) {
            for (Object item : items) out.add(item.toString());
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
