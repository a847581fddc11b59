// Stand-in for org.bukkit.configuration.file.YamlConfiguration (Paper 1.20/1.21 API). Sections
// become nested maps on save; maps become sections on load. As on a real server since 1.18, the
// comments above a key, after its value and at the end of the file are read with it and written
// back on save, so a plug-in's saveConfig() keeps the file's comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private final Yaml yaml;
    /** Comment lines above each key, by full path, as read. */
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    /** Comment after each key's value on its line, by full path, as read. */
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();
    private List<CommentLine> endComments = List.of();

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setWidth(80);
        dumperOptions.setProcessComments(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        // Only SafeConstructor is used here, unlike Bukkit's YAML constructor, which turns maps
        // with a "==" key back into serializable objects such as item stacks.
        this.yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) {
            Node node = yaml.represent(values);
            attachComments(node, "");
            if (node instanceof MappingNode && !endComments.isEmpty()) node.setEndComments(endComments);
            StringWriter dump = new StringWriter();
            yaml.serialize(node, dump);
            out.append(dump);
        }
        return out.toString();
    }

    /** A section as nested plain maps and lists that the YAML writer can take. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            out.put(entry.getKey(), plainValue(entry.getValue()));
        }
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) return plain(section);
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) out.put(String.valueOf(entry.getKey()), plainValue(entry.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(plainValue(item));
            return out;
        }
        if (value instanceof Enum<?> e) return e.name();
        return value;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) throw new IllegalArgumentException("Contents cannot be null");
        // Values are cleared before parsing here, so invalid YAML leaves this configuration empty;
        // Bukkit clears only after the text has parsed, so the old values stay on failure.
        map.clear();
        blockComments.clear();
        inlineComments.clear();
        endComments = List.of();
        Object input;
        try {
            input = yaml.load(contents);
            Node tree = yaml.compose(new StringReader(contents));
            if (tree instanceof MappingNode mapping) {
                readComments(mapping, "");
                if (mapping.getEndComments() != null) endComments = new ArrayList<>(mapping.getEndComments());
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        if (input == null) return;
        if (!(input instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a Map.");
        convertMapsToSections(values, this);
    }

    private String child(String prefix, String key) {
        return prefix.isEmpty() ? key : prefix + '.' + key;
    }

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode keyNode)) continue;
            String path = child(prefix, keyNode.getValue());
            Node value = tuple.getValueNode();
            if (keyNode.getBlockComments() != null && !keyNode.getBlockComments().isEmpty()) {
                blockComments.put(path, new ArrayList<>(keyNode.getBlockComments()));
            }
            List<CommentLine> inline = value instanceof MappingNode || value instanceof SequenceNode
                    ? keyNode.getInLineComments() : value.getInLineComments();
            if (inline != null && !inline.isEmpty()) inlineComments.put(path, new ArrayList<>(inline));
            if (value instanceof MappingNode child) readComments(child, path);
        }
    }

    private void attachComments(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) return;
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode keyNode)) continue;
            String path = child(prefix, keyNode.getValue());
            Node value = tuple.getValueNode();
            List<CommentLine> block = blockComments.get(path);
            if (block != null) keyNode.setBlockComments(block);
            List<CommentLine> inline = inlineComments.get(path);
            if (inline != null) {
                if (value instanceof MappingNode || value instanceof SequenceNode) keyNode.setInLineComments(inline);
                else value.setInLineComments(inline);
            }
            attachComments(value, path);
        }
    }

    protected void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                convertMapsToSections(child, section.createSection(key));
            } else {
                section.set(key, value);
            }
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) throw new IllegalArgumentException("File cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is an empty configuration, as on a real server.
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) throw new IllegalArgumentException("Stream cannot be null");
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
