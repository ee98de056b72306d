// Stand-in for the Bukkit API's org.bukkit.configuration.file.FileConfiguration (in-memory test server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() { }
    public FileConfiguration(Configuration defaults) { super(defaults); }

    public void save(File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) { w.write(saveToString()); }
    }
    public void save(String file) throws IOException { save(new File(file)); }
    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { load(r); }
    }
    public void load(String file) throws IOException, InvalidConfigurationException { load(new File(file)); }
    /**
     * Copies characters as read, keeping carriage returns, and leaves the reader open; Bukkit
     * reads line by line, ends each line with a newline and closes the reader.
     */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
