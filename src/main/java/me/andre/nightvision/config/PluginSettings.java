/*
 * Reads the effect, persistence and placeholder options from the plugin config into an immutable
 * value object, filling in defaults and enforcing lower bounds on the tick values.
 */
package me.andre.nightvision.config;

import org.bukkit.configuration.file.FileConfiguration;

public final class PluginSettings {

    /**
     * Floors used by fromConfig: the refresh interval is at least 20 ticks, and a positive
     * duration is at least 40 ticks longer than the refresh interval.
     */
    private static final int MIN_REFRESH_TICKS = 20;
    private static final int MIN_DURATION_BUFFER = 40;

    private final int effectDurationTicks;
    private final int effectRefreshIntervalTicks;
    private final boolean defaultJoinEnabled;
    private final boolean adminForcePersistsWithoutUsePermission;
    private final String placeholderEnabledText;
    private final String placeholderDisabledText;

    public PluginSettings(
            int effectDurationTicks,
            int effectRefreshIntervalTicks,
            boolean defaultJoinEnabled,
            boolean adminForcePersistsWithoutUsePermission,
            String placeholderEnabledText,
            String placeholderDisabledText
    ) {
        this.effectDurationTicks = effectDurationTicks;
        this.effectRefreshIntervalTicks = effectRefreshIntervalTicks;
        this.defaultJoinEnabled = defaultJoinEnabled;
        this.adminForcePersistsWithoutUsePermission = adminForcePersistsWithoutUsePermission;
        this.placeholderEnabledText = placeholderEnabledText;
        this.placeholderDisabledText = placeholderDisabledText;
    }

    public static PluginSettings fromConfig(FileConfiguration config) {
        // The refresh interval defaults to 200 ticks, and a configured 5 is raised to 20.
        int refreshTicks = Math.max(MIN_REFRESH_TICKS, config.getInt("effect.refresh-interval-ticks", 200));
        int configuredDuration = config.getInt("effect.duration-ticks", -1);
        // A non-positive duration, including the -1 default, is kept exactly as configured. A
        // positive duration is raised to refresh + 40 when it is shorter. Example: refresh 200 and
        // duration 100 give max(240, 100) = 240, while a duration of 600 stays 600.
        int durationTicks = configuredDuration <= 0
                ? configuredDuration
                : Math.max(refreshTicks + MIN_DURATION_BUFFER, configuredDuration);

        return new PluginSettings(
                durationTicks,
                refreshTicks,
                config.getBoolean("persistence.default-join-enabled", false),
                config.getBoolean("persistence.admin-force-persists-without-use-permission", false),
                config.getString("placeholders.status.enabled", "enabled"),
                config.getString("placeholders.status.disabled", "disabled")
        );
    }

    public int effectDurationTicks() {
        return effectDurationTicks;
    }

    public int effectRefreshIntervalTicks() {
        return effectRefreshIntervalTicks;
    }

    public boolean defaultJoinEnabled() {
        return defaultJoinEnabled;
    }

    public boolean adminForcePersistsWithoutUsePermission() {
        return adminForcePersistsWithoutUsePermission;
    }

    public String placeholderEnabledText() {
        return placeholderEnabledText;
    }

    public String placeholderDisabledText() {
        return placeholderDisabledText;
    }
}
