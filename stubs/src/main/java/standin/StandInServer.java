// Stand-in for the server: loads one plugin and runs it from typed console lines. It is no game
// server; it keeps players, permissions, potion effects, scheduled tasks and events as plainly as
// the plugin needs. Start it with: java -jar server-standin-1.0.jar PLUGIN.jar
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler, PluginManager {

    private final File folder;
    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console;
    private JavaPlugin plugin;
    private long currentTick;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new CommandSender() {
            @Override
            public boolean hasPermission(String name) {
                // Every node is granted here, while Bukkit's console, as an operator, still lacks
                // nodes whose default is false or not-op.
                return true;
            }

            @Override
            public void sendMessage(String message) {
                out.println("[console] " + message);
            }
        };
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server-standin-1.0.jar PLUGIN.jar");
            return;
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        URL jar = new File(args[0]).toURI().toURL();
        server.enable(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                if (!server.run(line)) {
                    return;
                }
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        server.run("stop");
    }

    /**
     * Reads plugin.yml from the loader, creates the main class, gives it its data folder
     * plugins/NAME/ and its commands, and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(stream);
        }
        String name = (String) description.get("name");
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.keySet().forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand()));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), name, commands);
        Bukkit.setServer(this);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Runs one console line; false after stop.
     */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        String[] parts = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    plugin.onDisable();
                    return false;
                }
                case "join" -> join(words[1], Arrays.asList(words).subList(2, words.length));
                case "quit" -> player(words[1]).online = false;
                case "grant" -> player(words[1]).permissions.add(words[2]);
                case "revoke" -> player(words[1]).permissions.remove(words[2]);
                case "give" -> player(words[1]).addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION,
                        Integer.parseInt(words[2]), Integer.parseInt(words[3]), false, true, true), true);
                case "effects" -> out.println(player(words[1]).describeNightVision());
                case "respawn" -> {
                    StandInPlayer player = player(words[1]);
                    player.effects.clear();
                    fire(new PlayerRespawnEvent(player));
                }
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "as" -> dispatch(player(parts[1]), parts[2]);
                case "tab" -> out.println("completions: " + String.join(", ",
                        complete(parts[1].equals("console") ? console : player(parts[1]), parts[2])));
                default -> dispatch(console, line.trim());
            }
        } catch (IllegalArgumentException exception) {
            out.println(exception.getMessage());
        }
        return true;
    }

    private void join(String name, List<String> nodes) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(name, out));
        player.permissions.clear();
        player.permissions.addAll(nodes);
        player.online = true;
        out.println(name + " joined with UUID " + player.getUniqueId());
        fire(new PlayerJoinEvent(player));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return player;
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + label);
        }
        return command;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split("\\s+");
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * A line that ends in a space asks for the next word, which is then empty.
     */
    private List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        return command(words[0]).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tick(int count) {
        for (int index = 0; index < count; index++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (tasks.contains(task) && task.nextTick == currentTick) {
                    task.runnable.run();
                    task.nextTick += task.period;
                    if (task.period == 0) {
                        tasks.remove(task);
                    }
                }
            }
            players.values().stream().filter(player -> player.online).forEach(StandInPlayer::tick);
        }
    }

    private void fire(Object event) {
        for (Listener listener : List.copyOf(listeners)) {
            // Only public methods are searched, and priority and ignoreCancelled are ignored,
            // unlike Bukkit, which also registers non-public handlers declared in the listener's
            // class and calls handlers in priority order.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException exception) {
                        // A failing handler stops this event and the exception reaches the caller,
                        // where Bukkit logs it and goes on to the remaining handlers.
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit rejects a listener from a plugin that is not
        // enabled, and this stub makes no such check.
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, Math.max(1, delay), Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    private final class Task implements BukkitTask {

        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }
}
