/*
 * Runs the night vision command and its tab completion for players and the console, checks
 * permissions and hands each change to NightVisionService. onCommand picks a handler from the
 * first argument. No argument toggles the sender's own effect; on, off and status act on the
 * sender or on a named target; reload reloads the plugin; any other word is taken as a player to
 * toggle. Every handler returns true, so Bukkit never prints the command's usage text, and
 * failures are reported through MessageService keys instead.
 */
package me.andre.nightvision.command;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.andre.nightvision.NightVisionPlugin;
import me.andre.nightvision.message.MessagePlaceholder;
import me.andre.nightvision.message.MessageService;
import me.andre.nightvision.permission.PermissionNodes;
import me.andre.nightvision.service.NightVisionService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class NightVisionCommand implements CommandExecutor, TabCompleter {

    /**
     * All options are lowercase because filterByPrefix compares case-sensitively against input
     * that has already been lowercased.
     */
    private static final List<String> ROOT_OPTIONS = List.of("on", "off", "status", "reload");

    private final NightVisionPlugin plugin;
    private final NightVisionService service;
    private final MessageService messages;

    public NightVisionCommand(NightVisionPlugin plugin, NightVisionService service, MessageService messages) {
        this.plugin = plugin;
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return handleRootToggle(sender);
        }

        // The subcommand is matched case-insensitively, so "ON" and "Status" work. A word that
        // matches none of them falls to the default branch and is read as a player name.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "on" -> handleSet(sender, args, true);
            case "off" -> handleSet(sender, args, false);
            case "status" -> handleStatus(sender, args);
            case "reload" -> handleReload(sender);
            default -> handleTargetToggle(sender, args[0]);
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions for the first argument depend on the sender's permissions, and a console
        // sender without admin toggle permission gets an empty list. A player can get "status"
        // from more than one branch, so distinct() drops the duplicate before sorting.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String input = args[0].toLowerCase(Locale.ROOT);

            if (sender instanceof Player) {
                if (PermissionNodes.canUseSelf(sender) && "status".startsWith(input)) {
                    completions.add("status");
                }
                if (PermissionNodes.canAdminToggle(sender)) {
                    completions.addAll(filterByPrefix(ROOT_OPTIONS, input));
                    completions.addAll(playerNames(input));
                } else {
                    completions.addAll(filterByPrefix(List.of("on", "off", "status"), input));
                }
            } else if (PermissionNodes.canAdminToggle(sender)) {
                completions.addAll(filterByPrefix(ROOT_OPTIONS, input));
                completions.addAll(playerNames(input));
            }

            return completions.stream().distinct().sorted().toList();
        }

        // A second argument after on, off or status is a target, so online player names are
        // suggested; any other position gets no suggestions.
        if (args.length == 2) {
            String first = args[0].toLowerCase(Locale.ROOT);
            if (first.equals("on") || first.equals("off") || first.equals("status")) {
                return playerNames(args[1].toLowerCase(Locale.ROOT));
            }
        }

        return List.of();
    }

    /**
     * The console has no effect of its own to toggle, so it gets a usage message instead.
     */
    private boolean handleRootToggle(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!PermissionNodes.canUseSelf(sender)) {
                messages.send(sender, "messages.no-permission");
                return true;
            }

            service.toggleSelf(player);
            return true;
        }

        messages.send(sender, "messages.usage-console");
        return true;
    }

    private boolean handleSet(CommandSender sender, String[] args, boolean enabled) {
        if (args.length == 1) {
            if (sender instanceof Player player) {
                // Only turning the effect on needs self permission; a player can always turn their
                // own effect off.
                if (enabled && !PermissionNodes.canUseSelf(sender)) {
                    messages.send(sender, "messages.no-permission");
                    return true;
                }

                service.setSelfEnabled(player, enabled);
                return true;
            }

            // The console must name a target, for example "on Steve", because it has no effect of
            // its own.
            messages.send(sender, "messages.target-required");
            return true;
        }

        // Naming a target needs admin toggle permission, and it is checked before the lookup, so a
        // sender without it gets no-permission even for an unknown name.
        if (!PermissionNodes.canAdminToggle(sender)) {
            messages.send(sender, "messages.no-permission");
            return true;
        }

        ResolvedTarget target = resolveTarget(args[1]);
        if (target == null) {
            // The raw argument is inserted unparsed, so any tags the sender typed are escaped and
            // shown literally.
            messages.send(sender, "messages.player-not-found", MessagePlaceholder.unparsed("player", args[1]));
            return true;
        }

        service.setAdminEnabled(sender, target.player(), target.displayName(), enabled);
        return true;
    }

    private boolean handleStatus(CommandSender sender, String[] args) {
        if (args.length == 1) {
            if (sender instanceof Player player) {
                // A player's own status is shown without a permission check. The status text is
                // inserted parsed, so markup in the configured text is rendered.
                messages.send(sender, "messages.status-self", MessagePlaceholder.parsed("status", service.getConfiguredStatusText(player)));
                return true;
            }

            messages.send(sender, "messages.target-required");
            return true;
        }

        if (!PermissionNodes.canAdminStatus(sender)) {
            messages.send(sender, "messages.no-permission");
            return true;
        }

        ResolvedTarget target = resolveTarget(args[1]);
        if (target == null) {
            messages.send(sender, "messages.player-not-found", MessagePlaceholder.unparsed("player", args[1]));
            return true;
        }

        // An offline target gets its own message key, so the config can word that case
        // differently.
        String path = target.player().isOnline() ? "messages.status-target" : "messages.status-target-offline";
        messages.send(sender, path,
                MessagePlaceholder.unparsed("player", target.displayName()),
                MessagePlaceholder.parsed("status", service.getConfiguredStatusText(target.player())));
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!PermissionNodes.canReload(sender)) {
            messages.send(sender, "messages.no-permission");
            return true;
        }

        plugin.reloadPlugin();
        messages.send(sender, "messages.reloaded");
        return true;
    }

    private boolean handleTargetToggle(CommandSender sender, String rawTarget) {
        // Without admin toggle permission, an unknown first word is reported as an invalid
        // subcommand, not as a missing player or a permission error.
        if (!PermissionNodes.canAdminToggle(sender)) {
            messages.send(sender, "messages.invalid-subcommand");
            return true;
        }

        ResolvedTarget target = resolveTarget(rawTarget);
        if (target == null) {
            messages.send(sender, "messages.player-not-found", MessagePlaceholder.unparsed("player", rawTarget));
            return true;
        }

        service.toggleAdmin(sender, target.player(), target.displayName());
        return true;
    }

    /**
     * Tries four lookups and returns the first hit, or null: an online name ignoring case, an
     * online player by UUID, a known offline player by UUID, then a known offline name ignoring
     * case. Input that is not a UUID makes UUID.fromString throw IllegalArgumentException, which
     * skips both UUID steps. A valid UUID that matches no one still falls through to the name
     * scan.
     */
    private ResolvedTarget resolveTarget(String input) {
        Player online = Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.getName().equalsIgnoreCase(input))
                .findFirst()
                .orElse(null);
        if (online != null) {
            return new ResolvedTarget(online, online.getName());
        }

        try {
            UUID uniqueId = UUID.fromString(input);
            Player onlineByUuid = Bukkit.getPlayer(uniqueId);
            if (onlineByUuid != null) {
                return new ResolvedTarget(onlineByUuid, onlineByUuid.getName());
            }

            for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                if (offlinePlayer.getUniqueId().equals(uniqueId)) {
                    // An offline player may have no stored name, and then the typed UUID text is
                    // used as the display name.
                    return new ResolvedTarget(offlinePlayer, fallbackName(offlinePlayer, input));
                }
            }
        } catch (IllegalArgumentException ignored) {
        }

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            String name = offlinePlayer.getName();
            // Offline entries can have a null name, so it is checked before comparing.
            if (name != null && name.equalsIgnoreCase(input)) {
                return new ResolvedTarget(offlinePlayer, name);
            }
        }

        return null;
    }

    private String fallbackName(OfflinePlayer offlinePlayer, String input) {
        return offlinePlayer.getName() == null ? input : offlinePlayer.getName();
    }

    /**
     * Returns online names whose lowercase form starts with input, sorted. Input must already be
     * lowercase, and every caller lowercases it before passing it in.
     */
    private List<String> playerNames(String input) {
        return Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    private List<String> filterByPrefix(List<String> values, String prefix) {
        return values.stream().filter(value -> value.startsWith(prefix)).toList();
    }

    /**
     * Pairs the player that was found with the name used in messages. For an offline player found
     * by UUID, that name may be the typed text.
     */
    private static final class ResolvedTarget {

        private final OfflinePlayer player;
        private final String displayName;

        private ResolvedTarget(OfflinePlayer player, String displayName) {
            this.player = player;
            this.displayName = displayName;
        }

        public OfflinePlayer player() {
            return player;
        }

        public String displayName() {
            return displayName;
        }
    }
}
