/* Stand-in for Bukkit's FileConfigurationOptions: the header to write, and whether to write it and the defaults. */
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    String header;
    boolean copyHeader, copyDefaults;

    public FileConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public FileConfigurationOptions copyHeader(boolean copyHeader) {
        this.copyHeader = copyHeader;
        return this;
    }

    public FileConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
