/*
 * Looks up message templates by config path, adds an optional prefix, fills in placeholders and
 * sends the result after converting it with MiniMessageFormatter. reload swaps in a new config and
 * rereads the prefix settings.
 */
package me.andre.nightvision.message;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public final class MessageService {

    private final MiniMessageFormatter formatter = new MiniMessageFormatter();

    private FileConfiguration messagesConfig;
    private boolean prefixEnabled;
    private String prefix;

    public MessageService(FileConfiguration messagesConfig) {
        reload(messagesConfig);
    }

    public void reload(FileConfiguration messagesConfig) {
        this.messagesConfig = messagesConfig;
        this.prefixEnabled = messagesConfig.getBoolean("prefix.enabled", false);
        this.prefix = messagesConfig.getString("prefix.text", "<gray>[<gold>NightVision</gold>]</gray> ");
    }

    public void send(CommandSender sender, String path, MessagePlaceholder... placeholders) {
        // A missing path falls back to a visible error text, while a message configured as blank
        // sends nothing.
        String rawMessage = messagesConfig.getString(path, "<red>Missing message: " + path + "</red>");
        if (rawMessage.isBlank()) {
            return;
        }

        // The prefix is added before the placeholders are filled, so a <key> inside the prefix is
        // replaced too.
        String fullMessage = prefixEnabled ? prefix + rawMessage : rawMessage;
        for (MessagePlaceholder placeholder : placeholders) {
            String replacement = placeholder.parsed()
                    ? placeholder.value()
                    : escapeLiteral(placeholder.value());
            fullMessage = fullMessage.replace("<" + placeholder.key() + ">", replacement);
        }

        sender.sendMessage(formatter.format(fullMessage));
    }

    /**
     * Backslashes are escaped first, or the backslashes added before < and > would be doubled.
     * Example: a<b becomes a\<b, which the formatter prints as a<b.
     */
    private String escapeLiteral(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("<", "\\<")
                .replace(">", "\\>");
    }
}
