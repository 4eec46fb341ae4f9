// Stand-in for the Paper server API: io.papermc.paper.plugin.configuration.PluginMeta, what a plugin's descriptor says.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getVersion();
}
