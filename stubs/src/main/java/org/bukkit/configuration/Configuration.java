// Stand-in for org.bukkit.configuration.Configuration (Paper 1.20/1.21 API).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
}
