// Stand-in for org.bukkit.configuration.Configuration (Paper 1.20/1.21 API).
package org.bukkit.configuration;

import java.util.Map;

public interface Configuration extends ConfigurationSection {

    @Override
    void addDefault(String path, Object value);

    void addDefaults(Map<String, Object> defaults);

    void addDefaults(Configuration defaults);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
