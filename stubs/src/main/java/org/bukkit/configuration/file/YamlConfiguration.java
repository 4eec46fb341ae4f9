// Stand-in for the Paper server API: org.bukkit.configuration.file.YamlConfiguration, handing on to SnakeYAML (comments kept).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        // Width is fixed at 200 and comments are always parsed in this stub, while Bukkit's
        // YamlConfigurationOptions lets a plugin set the width (default 80) and turn comment
        // parsing off.
        dumper.setWidth(200);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        Yaml yaml = yaml();
        Node node = yaml.represent(plain(this));
        attach(node, "");
        StringWriter out = new StringWriter();
        // Only a header is written around the data; Bukkit's options also carry a footer, which
        // this stub has no place for.
        if (!options.getHeader().isEmpty()) {
            for (String line : options.getHeader()) {
                out.write(line.isEmpty() ? "#\n" : "# " + line + "\n");
            }
            out.write("\n");
        }
        if (node instanceof MappingNode m && !m.getValue().isEmpty()) {
            yaml.serialize(node, out);
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Yaml yaml = yaml();
        Object data;
        Node node;
        try {
            node = yaml.compose(new java.io.StringReader(contents));
            data = yaml.load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        map.clear();
        if (data != null) {
            ((Map<?, ?>) data).forEach((k, v) -> set(String.valueOf(k), v));
        }
        options.setHeader(List.of());
        if (node != null) {
            readHeader(node);
            read(node, "");
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException e) {
            // no file yet: an empty configuration
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? plain(s) : e.getValue());
        }
        return out;
    }

    /** The comment block at the top of the file, up to a blank line, is the header; the rest belongs to the first key. */
    private void readHeader(Node node) {
        if (!(node instanceof MappingNode mapping) || mapping.getValue().isEmpty()
                || !(mapping.getValue().get(0).getKeyNode() instanceof ScalarNode first) || first.getBlockComments() == null) {
            return;
        }
        List<CommentLine> comments = first.getBlockComments();
        int blank = -1;
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getCommentType() == CommentType.BLANK_LINE) {
                blank = i;
            }
        }
        List<String> header = new ArrayList<>();
        for (CommentLine c : comments.subList(0, Math.max(0, blank))) {
            if (c.getCommentType() == CommentType.BLOCK) {
                header.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
            }
        }
        if (!header.isEmpty()) {
            options.setHeader(header);
            first.setBlockComments(new ArrayList<>(comments.subList(blank + 1, comments.size())));
        }
    }

    /** Reads the comments above the keys of a loaded document. */
    private void read(Node node, String prefix) {
        walk(node, prefix, (key, path) -> {
            List<String> lines = new ArrayList<>();
            for (CommentLine c : key.getBlockComments() == null ? List.<CommentLine>of() : key.getBlockComments()) {
                // Only block comments above a key are kept; comments written after a value on the
                // same line are dropped, while Bukkit keeps them as inline comments.
                if (c.getCommentType() == CommentType.BLOCK) {
                    lines.add(c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
                }
            }
            if (!lines.isEmpty()) {
                setComments(path, lines);
            }
        });
    }

    /** Puts the comments above the keys of a document to write. */
    private void attach(Node node, String prefix) {
        walk(node, prefix, (key, path) -> {
            List<CommentLine> lines = new ArrayList<>();
            for (String line : getComments(path)) {
                lines.add(new CommentLine(null, null, " " + line, CommentType.BLOCK));
            }
            if (!lines.isEmpty()) {
                key.setBlockComments(lines);
            }
        });
    }

    private static void walk(Node node, String prefix, BiConsumer<ScalarNode, String> visit) {
        if (!(node instanceof MappingNode mapping)) {
            return;
        }
        for (NodeTuple t : mapping.getValue()) {
            if (t.getKeyNode() instanceof ScalarNode key) {
                visit.accept(key, prefix + key.getValue());
                walk(t.getValueNode(), prefix + key.getValue() + ".", visit);
            }
        }
    }
}
