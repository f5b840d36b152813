// Stand-in for a Bukkit server: loads a plugin by its plugin.yml and plays the host's part for it.
package standin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, BukkitScheduler {
    private final World world = new World("world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private record Registered(Listener listener, Method method) {
    }

    public Server() {
        Bukkit.setServer(this);
    }

    /**
     * Every line the server shows, kept in order.
     */
    public List<String> log() {
        return log;
    }

    public void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    public JavaPlugin load(Path jar) throws Exception {
        return load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader()));
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Command> declared = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, info) ->
                declared.put(command, new Command(command, info == null ? null : (String) info.get("usage"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), declared);
        commands.putAll(declared);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void shutdown() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are searched here, while Bukkit also registers non-public handler
        // methods declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Registered(listener, method));
            }
        }
    }

    /**
     * Calls each handler that takes this event, and says so when a cancellable event was cancelled.
     */
    public <E extends Event> E fire(E event) {
        // Handlers run in registration order and all of them run after a cancel: unlike Bukkit,
        // the priority and ignoreCancelled of @EventHandler are not read.
        for (Registered handler : handlers) {
            Method method = handler.method();
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    // The first failing handler stops the event and reaches the caller as this
                    // exception; Bukkit logs the error and calls the remaining handlers.
                    throw new IllegalStateException(method.getName() + " failed", e.getCause());
                }
            }
        }
        if (event instanceof Cancellable && event.isCancelled()) {
            print("(cancelled: " + event.getClass().getSimpleName() + ")");
        }
        return event;
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }

    /**
     * A plugin's command gets its onCommand, the game's own gamemode sets the game mode, and any
     * other line, for plugins that are not here, is shown and kept in the log.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command != null) {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                // The usage is sent as written, without Bukkit's swap of <command> for the label
                // used.
                sender.sendMessage(command.getUsage());
            }
        } else if (sender instanceof Player player && words[0].equals("gamemode") && words.length == 2) {
            player.setGameMode(GameMode.valueOf(words[1].toUpperCase()));
            player.sendMessage("Game mode: " + player.getGameMode());
        } else {
            print(sender.getName() + " runs: " + commandLine);
        }
        // Always true, even for an unknown command, where Bukkit reports it and returns false.
        return true;
    }

    /**
     * A line typed by a player: a command when it starts with "/", else chat.
     */
    public void type(Player player, String text) {
        if (text.startsWith("/")) {
            if (!fire(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatchCommand(player, text.substring(1));
            }
        } else if (!fire(new AsyncPlayerChatEvent(player, text)).isCancelled()) {
            print("<" + player.getName() + "> " + text);
        }
    }

    /**
     * Returns the player, or null when a listener refused the login.
     */
    public Player join(String name, boolean op, String... permissions) {
        // Fired on the calling thread, where Bukkit fires this event off the main thread.
        AsyncPlayerPreLoginEvent login = fire(new AsyncPlayerPreLoginEvent(name));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " refused: " + ChatColor.stripColor(login.getKickMessage()));
            return null;
        }
        Player player = new Player(name, op, new Location(world, 0, 64, 0, 0));
        Map<String, Boolean> granted = player.addAttachment(null).getPermissions();
        Arrays.stream(permissions).forEach(permission -> granted.put(permission, true));
        players.put(player.getUniqueId(), player);
        print(name + " joined");
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * The player leaves, kicked with a message or on their own (null).
     */
    public void quit(Player player, String kickMessage) {
        print(player.getName() + (kickMessage == null ? " left" : " kicked: " + ChatColor.stripColor(kickMessage)));
        // A kick fires no PlayerKickEvent first, unlike Bukkit.
        fire(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public CommandSender getConsoleSender() {
        return console;
    }
}
