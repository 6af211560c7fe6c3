/*
 * Stores each player's state in data.yml inside the plugin data folder, under
 * players.<uuid>.enabled and players.<uuid>.origin. load reads every key of the players section,
 * skips keys that are not UUIDs, and falls back to SELF for unknown origins. save rebuilds the
 * file from the given map alone, so entries missing from the map are dropped. Both methods first
 * make sure the folder and file exist, and I/O failures are logged rather than thrown.
 */
package me.andre.nightvision.persistence;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.andre.nightvision.NightVisionPlugin;
import me.andre.nightvision.model.StateOrigin;
import me.andre.nightvision.model.StoredNightVisionState;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlNightVisionRepository implements NightVisionRepository {

    private final NightVisionPlugin plugin;
    private final File file;

    public YamlNightVisionRepository(
        final NightVisionPlugin plugin
    ) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    @Override
    public Map<UUID, StoredNightVisionState> load() {
        this.ensureFile();

        final YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.file);
        final ConfigurationSection playersSection = configuration.getConfigurationSection("players");
        final Map<UUID, StoredNightVisionState> states = new HashMap<>();

        // An empty or new file has no players section and yields an empty map.
        if (playersSection == null) {
            return states;
        }

        for (final String rawUuid : playersSection.getKeys(false)) {
            try {
                final UUID uuid = UUID.fromString(rawUuid);
                final boolean enabled = playersSection.getBoolean(rawUuid + ".enabled", false);
                // An entry without an origin is read as SELF, and a missing enabled flag is read
                // as false.
                final String rawOrigin = playersSection.getString(rawUuid + ".origin", StateOrigin.SELF.name());
                final StateOrigin origin = this.parseOrigin(rawOrigin);

                states.put(uuid, new StoredNightVisionState(enabled, origin));
            } catch (final IllegalArgumentException ignored) {
                this.plugin.getLogger().warning("Skipping invalid UUID in data.yml: " + rawUuid);
            }
        }

        return states;
    }

    @Override
    public void save(
        final Map<UUID, StoredNightVisionState> states
    ) {
        this.ensureFile();

        // A fresh configuration means the saved file holds exactly the given map and nothing that
        // was in it before.
        final YamlConfiguration configuration = new YamlConfiguration();

        for (final Map.Entry<UUID, StoredNightVisionState> entry : states.entrySet()) {
            final String path = "players." + entry.getKey();
            final StoredNightVisionState state = entry.getValue();

            configuration.set(path + ".enabled", state.enabled());
            configuration.set(path + ".origin", state.origin().name());
        }

        try {
            configuration.save(this.file);
        } catch (final IOException exception) {
            this.plugin.getLogger().severe("Failed to save data.yml: " + exception.getMessage());
        }
    }

    private void ensureFile() {
        final File dataFolder = this.plugin.getDataFolder();

        // A folder that cannot be created is only logged, and the later create or save then
        // reports its own failure.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            this.plugin.getLogger().warning("Could not create plugin data folder: " + dataFolder.getAbsolutePath());
        }

        if (this.file.exists()) {
            return;
        }

        try {
            if (!this.file.createNewFile()) {
                this.plugin.getLogger().warning("Could not create data.yml file.");
            }
        } catch (final IOException exception) {
            this.plugin.getLogger().severe("Failed to create data.yml: " + exception.getMessage());
        }
    }

    private StateOrigin parseOrigin(
        final String rawOrigin
    ) {
        try {
            // Matching ignores case, and any unknown name falls back to SELF.
            return StateOrigin.valueOf(rawOrigin.toUpperCase());
        } catch (final IllegalArgumentException exception) {
            return StateOrigin.SELF;
        }
    }
}
