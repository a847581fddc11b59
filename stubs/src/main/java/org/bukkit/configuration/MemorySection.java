// Stand-in for org.bukkit.configuration.MemorySection (Paper 1.20/1.21 API): a section held in
// an ordered map, with dotted paths and the typed getters' plain conversion rules.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    /**
     * This is always a dot here, unlike Bukkit, where the root configuration's options set the
     * path separator that get, set, createSection and createPath split on.
     */
    private static final char SEPARATOR = '.';

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        if (parent == null) throw new IllegalArgumentException("Parent cannot be null");
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null) throw new IllegalArgumentException("Path cannot be orphaned");
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only keys stored in this section and, when deep, in its subsections are listed, unlike
        // Bukkit, which also adds the root defaults' keys when the options copy defaults.
        Set<String> result = new LinkedHashSet<>();
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        // ignoreDefault changes nothing here because this stub keeps no defaults; in Bukkit,
        // passing false also counts a value found in the root's defaults.
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() { return fullPath; }

    @Override
    public String getName() { return path; }

    @Override
    public Configuration getRoot() { return root; }

    @Override
    public ConfigurationSection getParent() { return parent; }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(SEPARATOR, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null) return;
                section = section.createSection(node);
            } else {
                section = subSection;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            if (value == null) map.remove(key);
            else map.put(key, value);
        } else {
            section.set(key, value);
        }
    }

    /**
     * A missing path gives null here, unlike Bukkit, where get(path) and the typed getters without
     * a def argument fall back to the root's default value for that path.
     */
    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(SEPARATOR, i2 = i1 + 1)) != -1) {
            String currentPath = path.substring(i2, i1);
            if (!section.contains(currentPath, true)) return def;
            section = section.getConfigurationSection(currentPath);
            if (section == null) return def;
        }
        String key = path.substring(i2);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(SEPARATOR, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return (List<?>) (val instanceof List ? val : def);
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        if (list == null) return new ArrayList<>(0);
        List<String> result = new ArrayList<>();
        for (Object object : list) {
            if (object instanceof String || isPrimitiveWrapper(object)) result.add(String.valueOf(object));
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    protected boolean isPrimitiveWrapper(Object input) {
        return input instanceof Integer || input instanceof Boolean || input instanceof Character || input instanceof Byte
                || input instanceof Short || input instanceof Double || input instanceof Long || input instanceof Float;
    }

    protected void mapChildrenKeys(Set<String> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Object> entry : sec.map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue() instanceof ConfigurationSection subsection) {
                    mapChildrenKeys(output, subsection, deep);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) output.add(createPath(section, key, this));
        }
    }

    protected void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Object> entry : sec.map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue());
                if (deep && entry.getValue() instanceof ConfigurationSection subsection) {
                    mapChildrenValues(output, subsection, deep);
                }
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet()) {
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
            }
        }
    }

    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        if (section == null) throw new IllegalArgumentException("Cannot create path without a section");
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo; parent = parent.getParent()) {
            if (builder.length() > 0) builder.insert(0, SEPARATOR);
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) builder.append(SEPARATOR);
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        Configuration root = getRoot();
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
