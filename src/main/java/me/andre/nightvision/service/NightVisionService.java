/*
 * Keeps each player's stored night vision state in an in-memory map loaded from the repository,
 * and drives the effect controller from that map. Every change to the map is written through at
 * once with flush, which saves the whole map. A repeating task, started by start and restarted by
 * reload, reapplies the effect to enabled online players and disables those who may no longer keep
 * it. Joins go through restoreForJoin. Whether a player may keep night vision is decided in
 * canRemainEnabled from the bypass and use permissions and, for admin-forced states, a setting.
 */
package me.andre.nightvision.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.andre.nightvision.NightVisionPlugin;
import me.andre.nightvision.config.PluginSettings;
import me.andre.nightvision.message.MessagePlaceholder;
import me.andre.nightvision.message.MessageService;
import me.andre.nightvision.model.StateOrigin;
import me.andre.nightvision.model.StoredNightVisionState;
import me.andre.nightvision.permission.PermissionNodes;
import me.andre.nightvision.persistence.NightVisionRepository;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class NightVisionService {

    private final NightVisionPlugin plugin;
    private final NightVisionRepository repository;
    private final NightVisionEffectController effectController;
    private final MessageService messageService;
    private final Map<UUID, StoredNightVisionState> states;
    private PluginSettings pluginSettings;
    private BukkitTask refreshTask;

    public NightVisionService(
        final NightVisionPlugin plugin,
        final NightVisionRepository repository,
        final NightVisionEffectController effectController,
        final MessageService messageService,
        final PluginSettings pluginSettings
    ) {
        this.plugin = plugin;
        this.repository = repository;
        this.effectController = effectController;
        this.messageService = messageService;
        this.pluginSettings = pluginSettings;
        // The loaded entries are copied into a HashMap that this service owns and changes.
        this.states = new HashMap<>(repository.load());
    }

    /**
     * Must be called to begin the periodic refresh, because the constructor does not schedule it.
     */
    public void start() {
        this.scheduleRefreshTask();
    }

    public void bootstrapOnlinePlayers() {
        Bukkit.getOnlinePlayers().forEach(player -> this.restoreForJoin(player, false));
    }

    /**
     * Cancels the refresh task before the final save, so no refresh runs after the state is
     * written.
     */
    public void shutdown() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }

        this.flush();
    }

    public void reload(
        final PluginSettings pluginSettings
    ) {
        this.pluginSettings = pluginSettings;
        this.effectController.reload(pluginSettings);

        // The old task is cancelled before a new one is scheduled with the reloaded interval;
        // otherwise two timers would keep running.
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
        }

        this.scheduleRefreshTask();
        // Online players are run through the join logic again without messages, so changed
        // settings take effect at once.
        Bukkit.getOnlinePlayers().forEach(player -> this.restoreForJoin(player, false));
    }

    public void flush() {
        this.repository.save(this.states);
    }

    public void restoreForJoin(
        final Player player,
        final boolean notifyOnDeniedRestore
    ) {
        final UUID uuid = player.getUniqueId();
        StoredNightVisionState state = this.states.get(uuid);

        // A player with no stored entry is enabled on join only when the default setting is on and
        // they hold the use permission. The new entry is saved straight away.
        if (
            state == null
                && this.pluginSettings.defaultJoinEnabled()
                && PermissionNodes.canUseSelf(player)
        ) {
            state = new StoredNightVisionState(true, StateOrigin.SELF);
            this.states.put(uuid, state);
            this.flush();
        }

        if (state == null || !state.enabled()) {
            return;
        }

        // A state that may no longer stay on is saved as disabled with its origin kept; unlike
        // disableForPermissionLoss, this path does not clear the effect.
        if (!this.canRemainEnabled(player, state.origin())) {
            this.states.put(uuid, new StoredNightVisionState(false, state.origin()));
            this.flush();

            // Bootstrap and reload pass false, so they never send this message.
            if (notifyOnDeniedRestore) {
                this.messageService.send(player, "messages.permission-not-restored");
            }

            return;
        }

        this.effectController.ensureApplied(player);
    }

    /**
     * Runs the same check as one step of the periodic refresh, for a single player.
     */
    public void reapplyIfEnabled(
        final Player player
    ) {
        final StoredNightVisionState state = this.states.get(player.getUniqueId());

        if (state == null || !state.enabled()) {
            return;
        }

        if (!this.canRemainEnabled(player, state.origin())) {
            this.disableForPermissionLoss(player, true);
            return;
        }

        this.effectController.ensureApplied(player);
    }

    public void toggleSelf(
        final Player player
    ) {
        // Flips the stored flag, not the effect on the player: a player with no entry counts as
        // off and is enabled.
        this.setSelfEnabled(player, !this.isEnabled(player.getUniqueId()));
    }

    public void setSelfEnabled(
        final Player player,
        final boolean enabled
    ) {
        // Enabling needs the use permission and disabling does not. Both paths record SELF as the
        // origin, so a player can turn off an admin-forced state.
        if (enabled) {
            if (!PermissionNodes.canUseSelf(player)) {
                this.messageService.send(player, "messages.no-permission");
                return;
            }

            this.states.put(
                player.getUniqueId(),
                new StoredNightVisionState(true, StateOrigin.SELF)
            );
            this.flush();
            this.effectController.ensureApplied(player);
            this.messageService.send(player, "messages.self-enabled");
            return;
        }

        this.states.put(
            player.getUniqueId(),
            new StoredNightVisionState(false, StateOrigin.SELF)
        );
        this.flush();
        this.effectController.clear(player);
        this.messageService.send(player, "messages.self-disabled");
    }

    public void toggleAdmin(
        final CommandSender sender,
        final OfflinePlayer target,
        final String displayName
    ) {
        this.setAdminEnabled(sender, target, displayName, !this.isEnabled(target.getUniqueId()));
    }

    public void setAdminEnabled(
        final CommandSender sender,
        final OfflinePlayer target,
        final String displayName,
        final boolean enabled
    ) {
        // The permission check runs only for online targets. An offline target is stored as
        // enabled regardless and is checked when it next joins or is refreshed.
        if (enabled) {
            if (target.isOnline()) {
                final Player onlineTarget = target.getPlayer();

                if (
                    onlineTarget != null
                        && !this.canRemainEnabled(onlineTarget, StateOrigin.ADMIN_FORCED)
                ) {
                    this.messageService.send(
                        sender,
                        "messages.target-force-blocked",
                        MessagePlaceholder.unparsed("player", displayName)
                    );
                    return;
                }
            }

            // Stored before any effect is applied, so the saved state holds even when the target
            // is offline.
            this.states.put(
                target.getUniqueId(),
                new StoredNightVisionState(true, StateOrigin.ADMIN_FORCED)
            );
            this.flush();

            if (target.isOnline()) {
                final Player onlineTarget = target.getPlayer();

                if (onlineTarget != null) {
                    this.effectController.ensureApplied(onlineTarget);
                    this.messageService.send(sender, "messages.target-enabled", MessagePlaceholder.unparsed("player", displayName));
                    return;
                }
            }

            this.messageService.send(sender, "messages.target-enabled-offline", MessagePlaceholder.unparsed("player", displayName));
            return;
        }

        // Disabling needs no permission check and records ADMIN_FORCED as the origin too.
        this.states.put(
            target.getUniqueId(),
            new StoredNightVisionState(false, StateOrigin.ADMIN_FORCED)
        );
        this.flush();

        if (target.isOnline()) {
            final Player onlineTarget = target.getPlayer();

            if (onlineTarget != null) {
                this.effectController.clear(onlineTarget);
            }
        }

        this.messageService.send(sender, "messages.target-disabled", MessagePlaceholder.unparsed("player", displayName));
    }

    /**
     * Reads only the stored flag; isEffectivelyEnabled also checks permissions for online players.
     */
    public boolean isEnabled(
        final UUID uniqueId
    ) {
        final StoredNightVisionState state = this.states.get(uniqueId);
        return state != null && state.enabled();
    }

    public String getConfiguredStatusText(
        final OfflinePlayer player
    ) {
        return this.isEffectivelyEnabled(player)
            ? this.pluginSettings.placeholderEnabledText()
            : this.pluginSettings.placeholderDisabledText();
    }

    /**
     * Offline players count as enabled from their stored flag alone, because permissions are
     * checked here only on an online Player. Example: an enabled SELF state for an online player
     * without the use or bypass permission reports false.
     */
    public boolean isEffectivelyEnabled(
        final OfflinePlayer player
    ) {
        final StoredNightVisionState state = this.states.get(player.getUniqueId());

        if (state == null || !state.enabled()) {
            return false;
        }

        if (!player.isOnline()) {
            return true;
        }

        final Player onlinePlayer = player.getPlayer();
        return onlinePlayer != null && this.canRemainEnabled(onlinePlayer, state.origin());
    }

    /**
     * The same interval, in ticks, is used for both the first delay and the period.
     */
    private void scheduleRefreshTask() {
        this.refreshTask = this.plugin.getServer().getScheduler().runTaskTimer(
            this.plugin,
            this::refreshOnlinePlayers,
            this.pluginSettings.effectRefreshIntervalTicks(),
            this.pluginSettings.effectRefreshIntervalTicks()
        );
    }

    private void refreshOnlinePlayers() {
        for (final Player player : Bukkit.getOnlinePlayers()) {
            final StoredNightVisionState state = this.states.get(player.getUniqueId());

            if (state == null || !state.enabled()) {
                continue;
            }

            // A player who has lost permission has the effect cleared and the state saved as
            // disabled, so later refreshes skip them until they are enabled again.
            if (!this.canRemainEnabled(player, state.origin())) {
                this.disableForPermissionLoss(player, true);
                continue;
            }

            this.effectController.ensureApplied(player);
        }
    }

    private void disableForPermissionLoss(
        final Player player,
        final boolean notifyPlayer
    ) {
        final StoredNightVisionState previous = this.states.get(player.getUniqueId());

        // Returns early for a state that is already off, so repeated calls save nothing and send
        // no repeated message.
        if (previous == null || !previous.enabled()) {
            return;
        }

        this.states.put(
            player.getUniqueId(),
            new StoredNightVisionState(false, previous.origin())
        );
        this.flush();
        this.effectController.clear(player);

        if (notifyPlayer) {
            this.messageService.send(player, "messages.permission-revoked");
        }
    }

    /**
     * The bypass or use permission keeps night vision on. Without either, only an ADMIN_FORCED
     * state stays on, and only when adminForcePersistsWithoutUsePermission is set. Example:
     * ADMIN_FORCED with the setting off and neither permission gives false.
     */
    private boolean canRemainEnabled(
        final Player player,
        final StateOrigin origin
    ) {
        if (player.hasPermission(PermissionNodes.BYPASS_PERMISSION_LOSS)) {
            return true;
        }

        if (player.hasPermission(PermissionNodes.USE)) {
            return true;
        }

        return origin == StateOrigin.ADMIN_FORCED
            && this.pluginSettings.adminForcePersistsWithoutUsePermission();
    }
}
