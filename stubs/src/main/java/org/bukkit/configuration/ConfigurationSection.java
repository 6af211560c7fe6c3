// Stand-in for the server API: only the members that the plugin calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);

    void set(String path, Object value);
}
