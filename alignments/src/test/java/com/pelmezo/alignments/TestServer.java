/*
 * Wraps one server and the plugins under test for a single test. The constructor writes the
 * optional Alignments config, loads the named plugins' descriptors, attaches a log collector to
 * each loaded plugin and only then enables them. The helpers reach the plugin and its service
 * through the plugin manager, forward events and ticks, and capture command output. Tests open it
 * in try-with-resources so that close stops the server.
 */
package com.pelmezo.alignments;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/** The stand-in server in a test's own folder, with Alignments (and any stand-in plugins named) loaded and enabled. */
final class TestServer implements AutoCloseable {
    final Server server;
    final File folder;
    /**
     * Every log record from every loaded plugin, as the level followed by the message, including
     * those written while enabling.
     */
    final List<String> log = new ArrayList<>();

    TestServer(Path folder, String config, String... extraPlugins) throws IOException {
        this.folder = folder.toFile();
        // The config is written before the server exists, so it is already in place when the
        // plugin first reads it. With null, the plugin keeps its defaults.
        if (config != null) {
            Path file = folder.resolve("plugins/Alignments/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = new Server(this.folder);
        // Each extra name becomes a plugin.yml resource path; for example "lifesaver" becomes
        // dev/thunder/minecraftplugins/lifesaver/plugin.yml.
        server.loadPlugins(Arrays.stream(extraPlugins)
                .map(name -> "dev/thunder/minecraftplugins/" + name + "/plugin.yml")
                .toArray(String[]::new));
        // Handlers go on after loading but before enabling, so messages logged during enable are
        // caught.
        for (Plugin plugin : server.getPluginManager().plugins().values()) {
            plugin.getLogger().addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    log.add(record.getLevel() + " " + record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        server.enablePlugins();
    }

    AlignmentsPlugin plugin() {
        return (AlignmentsPlugin) server.getPluginManager().getPlugin("Alignments");
    }

    AlignmentService service() {
        return plugin().alignmentService();
    }

    AlignmentProfile profile(Player player) {
        // Throws when the player has no profile yet; actions is the check that tolerates that.
        return service().existingProfile(player.getUniqueId()).orElseThrow();
    }

    /** The action keys of the player's history; none when the player has no profile. */
    List<String> actions(Player player) {
        return service().existingProfile(player.getUniqueId())
                .map(profile -> profile.recentHistory().stream().map(AlignmentHistoryEntry::actionKey).toList())
                .orElse(List.of());
    }

    Player join(String name) {
        return server.join(name);
    }

    /** Runs a command line and returns the messages it sent to the sender. */
    List<String> command(CommandSender sender, String line) {
        // Takes the sender's live message list and remembers its length, then after dispatch
        // copies only what was added. This relies on messages() returning the same list as it
        // grows.
        List<String> messages = sender instanceof Player player ? player.messages() : server.getConsoleSender().messages();
        int from = messages.size();
        server.dispatchCommand(sender, line);
        return List.copyOf(messages.subList(from, messages.size()));
    }

    void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
