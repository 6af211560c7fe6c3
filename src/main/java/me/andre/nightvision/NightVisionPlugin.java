/*
 * Copies the default config.yml out, builds the settings and messages from it, and hands both to
 * the service with its repository and effect controller. The command and listener are then hooked
 * to that service. The service is started and the online players bootstrapped last, after the
 * listener is registered. On reload the config is reread, and the messages and settings are
 * rebuilt from it.
 */
package me.andre.nightvision;

import me.andre.nightvision.command.NightVisionCommand;
import me.andre.nightvision.config.PluginSettings;
import me.andre.nightvision.listener.NightVisionListener;
import me.andre.nightvision.message.MessageService;
import me.andre.nightvision.persistence.YamlNightVisionRepository;
import me.andre.nightvision.service.NightVisionEffectController;
import me.andre.nightvision.service.NightVisionService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires the services together on enable and writes every state on disable.
 */
public final class NightVisionPlugin extends JavaPlugin {

    private MessageService messageService;
    private NightVisionService service;

    @Override
    public void onEnable() {
        // Runs before the first getConfig so that, on a fresh data folder, the first read finds
        // the copied defaults.
        saveDefaultConfig();
        PluginSettings settings = PluginSettings.fromConfig(getConfig());
        messageService = new MessageService(getConfig());
        service = new NightVisionService(this, new YamlNightVisionRepository(this),
                new NightVisionEffectController(settings), messageService, settings);

        NightVisionCommand command = new NightVisionCommand(this, service, messageService);
        // Gives null when plugin.yml declares no nightvision command, and the next line would then
        // throw.
        PluginCommand pluginCommand = getCommand("nightvision");
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        getServer().getPluginManager().registerEvents(new NightVisionListener(this, service), this);
        service.start();
        service.bootstrapOnlinePlayers();
    }

    @Override
    public void onDisable() {
        service.shutdown();
    }

    /**
     * Re-reads config.yml, then hands the fresh messages and settings on.
     */
    public void reloadPlugin() {
        reloadConfig();
        // reloadConfig runs first, so the messages and the new settings both come from the same
        // freshly read file.
        messageService.reload(getConfig());
        service.reload(PluginSettings.fromConfig(getConfig()));
    }
}
