// Stand-in for org.bukkit.configuration.MemoryConfigurationOptions (Paper 1.20/1.21 API).
package org.bukkit.configuration;

public class MemoryConfigurationOptions extends ConfigurationOptions {

    protected MemoryConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }

    @Override
    public MemoryConfiguration configuration() { return (MemoryConfiguration) super.configuration(); }

    @Override
    public MemoryConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    @Override
    public MemoryConfigurationOptions pathSeparator(char value) { super.pathSeparator(value); return this; }
}
