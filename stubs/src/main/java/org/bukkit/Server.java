// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: loads plugins from their plugin.yml, enables them in softdepend order, holds the worlds
 * and the online players, runs commands and ticks the scheduler. No game, no network.
 */
public class Server {
    private final File folder;
    private final String name = System.getProperty("standin.server.name", "Paper");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<JavaPlugin, List<String>> softDepends = new LinkedHashMap<>();
    private final List<JavaPlugin> enableOrder = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(name.toLowerCase(Locale.ROOT).contains("folia"));
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private boolean echo;

    /** Starts a server in the folder; its plugins keep their data in folder/plugins/name. */
    public Server(File folder) {
        this.folder = folder;
        createWorld("world");
        Bukkit.setServer(this);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        // This is a fixed string, while Paper reports the build and game version it runs.
        return "1.21-stand-in";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // All the region schedulers and the Bukkit scheduler are one object here, whereas Paper
        // hands out separate schedulers.
        return scheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        // This returns a snapshot copy, whereas Bukkit documents a reused view that follows
        // players joining and leaving.
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String playerName) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(playerName)).findFirst().orElse(null);
    }

    public World getWorld(String worldName) {
        return worlds.get(worldName);
    }

    public World createWorld(String worldName) {
        return worlds.computeIfAbsent(worldName, World::new);
    }

    public PluginCommand getPluginCommand(String commandName) {
        return commands.get(commandName.toLowerCase(Locale.ROOT));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Whether players' messages are printed, as when the server runs as a program. */
    public boolean echo() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    /** Loads every plugin.yml on the class path, then the extra plugin descriptions named (class path resources). */
    public void loadPlugins(String... extraDescriptions) throws IOException {
        List<URL> descriptions = Collections.list(getClass().getClassLoader().getResources("plugin.yml"));
        for (String extra : extraDescriptions) {
            descriptions.add(getClass().getClassLoader().getResource(extra));
        }
        for (URL description : descriptions) {
            loadPlugin(description);
        }
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(URL description) throws IOException {
        Map<String, Object> yaml;
        try (InputStream stream = description.openStream()) {
            yaml = new Yaml().load(stream);
        }
        String pluginName = String.valueOf(yaml.get("name"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yaml.get("main"))).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Could not load plugin " + pluginName, exception);
        }
        plugin.init(this, pluginName, new File(folder, "plugins/" + pluginName));
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of())).forEach((command, settings) -> {
            PluginCommand pluginCommand = new PluginCommand(command, plugin);
            commands.put(command.toLowerCase(Locale.ROOT), pluginCommand);
            Object aliases = settings == null ? null : settings.get("aliases");
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> commands.put(alias.toString().toLowerCase(Locale.ROOT), pluginCommand));
            }
        });
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of())).forEach((permission, settings) ->
                permissionDefaults.put(permission, String.valueOf(settings.getOrDefault("default", "op"))));
        // Only softdepend is read; depend and loadbefore are ignored, so a missing hard dependency
        // does not stop loading as it would on Paper.
        softDepends.put(plugin, (List<String>) yaml.getOrDefault("softdepend", List.of()));
        pluginManager.plugins().put(pluginName, plugin);
        return plugin;
    }

    /** Enables the loaded plugins, each after the plugins it soft-depends on. */
    public void enablePlugins() {
        List<JavaPlugin> pending = new ArrayList<>(softDepends.keySet());
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream()
                    .filter(plugin -> softDepends.get(plugin).stream()
                            .noneMatch(dependency -> pending.stream().anyMatch(other -> other.getName().equals(dependency))))
                    .findFirst()
                    .orElse(pending.getFirst());
            pending.remove(next);
            enableOrder.add(next);
            try {
                next.setEnabled(true);
            } catch (RuntimeException exception) {
                next.getLogger().log(Level.SEVERE, "Error occurred while enabling " + next.getName(), exception);
                disable(next);
            }
        }
    }

    /** Disables the plugins in the reverse order of enabling. */
    public void stop() {
        for (JavaPlugin plugin : enableOrder.reversed()) {
            disable(plugin);
        }
        enableOrder.clear();
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        servicesManager.unregisterAll(plugin);
    }

    public void tick() {
        scheduler.tick();
    }

    /** A player joins, in the main world, and PlayerJoinEvent is called. */
    public Player join(String playerName) {
        Player online = getPlayerExact(playerName);
        if (online != null) {
            return online;
        }
        Player player = new Player(playerName, new Location(worlds.get("world"), 0.5, 64.0, 0.5));
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
        player.remove();
    }

    /** A player holds a permission when op, or when plugin.yml gives it to every player. */
    public boolean hasPermission(Player player, String permission) {
        // Only the exact strings true, false and not op are recognised, and any other value counts
        // as op, whereas Bukkit also accepts spellings like notop or !op; attachments and child
        // permissions are not consulted.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    /** Runs a command line for the sender; false when no plugin command has that name. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        // A disabled plugin's command gives false here and no permission test runs, whereas Bukkit
        // throws a CommandException for a disabled plugin and tests the command's permission
        // first.
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            return false;
        }
        // This returns the executor's own result, whereas Bukkit's dispatchCommand returns true
        // once a command is found and sends the usage text when the executor returns false.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Tab completion of the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
