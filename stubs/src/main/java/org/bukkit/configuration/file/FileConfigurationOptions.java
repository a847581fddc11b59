// Stand-in for org.bukkit.configuration.file.FileConfigurationOptions (Paper 1.20/1.21 API).
package org.bukkit.configuration.file;

import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {

    private List<String> header = Collections.emptyList();
    private List<String> footer = Collections.emptyList();

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() { return (FileConfiguration) super.configuration(); }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    @Override
    public FileConfigurationOptions pathSeparator(char value) { super.pathSeparator(value); return this; }

    public List<String> getHeader() { return header; }

    public List<String> getFooter() { return footer; }
}
