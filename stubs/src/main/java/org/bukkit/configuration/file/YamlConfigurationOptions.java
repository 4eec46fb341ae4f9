// Stand-in for the Paper server API: org.bukkit.configuration.file.YamlConfigurationOptions, here the file's header.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions {

    private List<String> header = List.of();

    protected YamlConfigurationOptions() {
    }

    /** The comment lines written at the top of the file, before a blank line. */
    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        header = value == null ? List.of() : List.copyOf(value);
        return this;
    }
}
