// Stand-in for org.bukkit.configuration.file.YamlConfigurationOptions (Paper 1.20/1.21 API).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfiguration configuration() { return (YamlConfiguration) super.configuration(); }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    @Override
    public YamlConfigurationOptions pathSeparator(char value) { super.pathSeparator(value); return this; }
}
