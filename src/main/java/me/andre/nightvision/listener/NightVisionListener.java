package me.andre.nightvision.listener;

import me.andre.nightvision.NightVisionPlugin;
import me.andre.nightvision.service.NightVisionService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Restores the stored state on join and puts the effect back after a respawn.
 */
public final class NightVisionListener implements Listener {

    private final NightVisionPlugin plugin;
    private final NightVisionService service;

    public NightVisionListener(NightVisionPlugin plugin, NightVisionService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service.restoreForJoin(event.getPlayer(), true);
    }

    /**
     * A respawning player's effects are set after the event, so the effect is reapplied a tick
     * later.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        plugin.getServer().getScheduler().runTask(plugin, () -> service.reapplyIfEnabled(player));
    }
}
