// Stand-in for org.bukkit.configuration.MemoryConfiguration (Paper 1.20/1.21 API): a root
// section.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {

    public MemoryConfiguration() {
    }

    @Override
    public ConfigurationSection getParent() { return null; }
}
