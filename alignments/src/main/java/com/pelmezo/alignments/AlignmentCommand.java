/*
 * Handles the /alignment command and its tab completion on a Bukkit server. It routes the first
 * argument to a subcommand and otherwise treats that argument as a player name to view. Each path
 * checks permissions through has, which also accepts the admin node, and replies with templates
 * from the service's current config via MessageFormatter. Player lookups go through
 * resolveProfile, which prefers an online player with that exact name and otherwise searches
 * stored profiles by name. Reset, set, save, backup and reload hand their work to the plugin's
 * alignment service and report whether it succeeded.
 */
package com.pelmezo.alignments;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class AlignmentCommand implements CommandExecutor, TabCompleter {
    /**
     * Holding this node passes every check made through has.
     */
    private static final String ADMIN_PERMISSION = "alignments.admin";
    /**
     * History timestamps are shown in the server's default zone and carry no year.
     */
    private static final DateTimeFormatter HISTORY_TIME_FORMAT = DateTimeFormatter
            .ofPattern("MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final AlignmentsPlugin plugin;

    public AlignmentCommand(final AlignmentsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            @NotNull final CommandSender sender,
            @NotNull final Command command,
            @NotNull final String label,
            @NotNull final String[] args
    ) {
        // The base node gates every path; most subcommands then check their own node as well.
        if (!has(sender, "alignments.command")) {
            deny(sender);
            return true;
        }
        if (args.length == 0) {
            showSelf(sender);
            return true;
        }

        // Subcommand names match regardless of case. Any other first word is treated as a player
        // name, so a player whose name equals a subcommand, such as top, cannot be viewed this
        // way.
        final String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // top needs only the base node checked above.
            case "top" -> showTop(sender);
            case "status" -> status(sender);
            case "history" -> showHistory(sender, args);
            case "reset" -> reset(sender, args);
            case "set" -> set(sender, args);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            default -> showOther(sender, args[0]);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull final CommandSender sender,
            @NotNull final Command command,
            @NotNull final String alias,
            @NotNull final String[] args
    ) {
        if (!has(sender, "alignments.command")) {
            return List.of();
        }
        // First-argument suggestions combine the subcommands the sender may use with the names of
        // online players; history and top are always offered.
        if (args.length == 1) {
            final List<String> options = new ArrayList<>(List.of("history", "top"));
            if (has(sender, "alignments.status")) {
                options.add("status");
            }
            if (has(sender, "alignments.save")) {
                options.add("save");
            }
            if (has(sender, "alignments.backup")) {
                options.add("backup");
            }
            if (has(sender, "alignments.reload")) {
                options.add("reload");
            }
            if (has(sender, "alignments.reset")) {
                options.add("reset");
            }
            if (has(sender, "alignments.set")) {
                options.add("set");
            }
            Bukkit.getOnlinePlayers().forEach((player) -> options.add(player.getName()));
            return matching(options, args[0]);
        }
        // Player names are suggested for the second argument only after history, reset or set,
        // each under the node that path requires.
        if ((args[0].equalsIgnoreCase("history") && args.length == 2 && has(sender, "alignments.view.other"))
                || (args[0].equalsIgnoreCase("reset") && args.length == 2 && has(sender, "alignments.reset"))
                || (args[0].equalsIgnoreCase("set") && args.length == 2 && has(sender, "alignments.set"))) {
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        // Positions three to five of set suggest a trait, a law axis and a moral axis, in the same
        // order that set parses them.
        if (args[0].equalsIgnoreCase("set") && has(sender, "alignments.set")) {
            if (args.length == 3) {
                return matching(List.of("Selective", "Cunning", "Compassionate", "Steadfast", "Ruthless"), args[2]);
            }
            if (args.length == 4) {
                return matching(List.of("lawful", "neutral", "chaotic"), args[3]);
            }
            if (args.length == 5) {
                return matching(List.of("good", "neutral", "evil"), args[4]);
            }
        }
        return List.of();
    }

    private void showSelf(final CommandSender sender) {
        // A console sender has no profile of its own to show.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().playerOnly(), Map.of()));
            return;
        }
        if (!has(sender, "alignments.view.self")) {
            deny(sender);
            return;
        }
        final AlignmentProfile profile = plugin.alignmentService()
                .profileFor(player.getUniqueId(), player.getName(), System.currentTimeMillis());
        sendProfile(sender, profile, true);
    }

    private void showOther(final CommandSender sender, final String name) {
        // Viewing another player needs both the config switch and the node; if either is missing,
        // the request is denied.
        if (!plugin.alignmentService().config().display().allowViewOther()
                || !has(sender, "alignments.view.other")) {
            deny(sender);
            return;
        }

        final Optional<AlignmentProfile> profile = resolveProfile(name, true);
        if (profile.isEmpty()) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().unknownPlayer(), Map.of()));
            return;
        }
        sendProfile(sender, profile.orElseThrow(), false);
    }

    private void showHistory(final CommandSender sender, final String[] args) {
        if (!has(sender, "alignments.history")) {
            deny(sender);
            return;
        }

        final Optional<AlignmentProfile> profile;
        // With no name, history shows the sender's own profile. Naming any player, even oneself,
        // also requires alignments.view.other.
        if (args.length == 1) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(format(plugin.alignmentService().config().messages().playerOnly(), Map.of()));
                return;
            }
            profile = Optional.of(plugin.alignmentService()
                    .profileFor(player.getUniqueId(), player.getName(), System.currentTimeMillis()));
        } else {
            if (!has(sender, "alignments.view.other")) {
                deny(sender);
                return;
            }
            profile = resolveProfile(args[1], true);
        }

        if (profile.isEmpty()) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().unknownPlayer(), Map.of()));
            return;
        }
        // The history subcommand shows up to 10 entries, whereas a profile view shows 3.
        sendHistory(sender, profile.orElseThrow(), 10);
    }

    private void showTop(final CommandSender sender) {
        final List<AlignmentService.AlignmentLeaderboardEntry> leaderboard = plugin.alignmentService()
                .leaderboardByAlignment();
        if (leaderboard.isEmpty()) {
            sender.sendMessage(Component.text("No alignment profiles yet.", NamedTextColor.GRAY));
            return;
        }

        sender.sendMessage(Component.text("Alignment leaderboard:", NamedTextColor.GOLD));
        // Only the first 10 entries are shown, in the order the service returns them.
        leaderboard.stream()
                .limit(10)
                .forEach((entry) -> sender.sendMessage(
                        Component.text(entry.alignment() + ": " + entry.count(), NamedTextColor.YELLOW)
                ));
    }

    private void status(final CommandSender sender) {
        if (!has(sender, "alignments.status")) {
            deny(sender);
            return;
        }

        final AlignmentService service = plugin.alignmentService();
        final AlignmentConfig config = service.config();
        // The storage line turns red when the service reports unhealthy storage.
        final NamedTextColor storageColor = service.storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED;

        sender.sendMessage(Component.text("Alignments status:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Storage: " + service.storageDescription(), storageColor));
        sender.sendMessage(Component.text("Profiles: " + service.profileCount() + (service.dirty() ? " (unsaved changes)" : ""), NamedTextColor.GRAY));
        // Integer division shows the interval in whole seconds, so 1500 ms displays as 1s.
        sender.sendMessage(Component.text("Save interval: " + (config.storage().saveIntervalMillis() / 1000L) + "s, history: " + config.display().historySize(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Integrations: Lifesaver " + integrationState(
                        config.integrations().lifesaver().enabled(),
                        IntegrationAvailability.lifesaverEventsAvailable(),
                        config.integrations().lifesaver().preferLifesaverEvents()
                ) + ", Teamwork " + integrationState(
                        config.integrations().teamwork().enabled(),
                        IntegrationAvailability.teamworkEventsAvailable(),
                        config.integrations().teamwork().preferTeamworkEvents()
                ),
                NamedTextColor.GRAY
        ));
        service.storageIssue().ifPresent((issue) -> sender.sendMessage(Component.text("Storage issue: " + issue, NamedTextColor.RED)));
    }

    private void save(final CommandSender sender) {
        if (!has(sender, "alignments.save")) {
            deny(sender);
            return;
        }
        // The profile count in the success message is read after the save has run.
        if (plugin.alignmentService().saveNow()) {
            sender.sendMessage(format(
                    plugin.alignmentService().config().messages().saveSuccess(),
                    Map.of("profiles", Integer.toString(plugin.alignmentService().profileCount()))
            ));
        } else {
            sender.sendMessage(format(plugin.alignmentService().config().messages().saveFailed(), Map.of()));
        }
    }

    private void backup(final CommandSender sender) {
        if (!has(sender, "alignments.backup")) {
            deny(sender);
            return;
        }

        final Optional<File> backup = plugin.alignmentService().backupNow();
        if (backup.isPresent()) {
            sender.sendMessage(format(
                    plugin.alignmentService().config().messages().backupSuccess(),
                    Map.of("file", displayBackupPath(backup.orElseThrow()))
            ));
        } else {
            sender.sendMessage(format(plugin.alignmentService().config().messages().backupFailed(), Map.of()));
        }
    }

    private void reload(final CommandSender sender) {
        if (!has(sender, "alignments.reload")) {
            deny(sender);
            return;
        }

        // Reply templates are read after reloadAlignments returns, so they come from whatever
        // config the service holds at that point.
        if (!plugin.reloadAlignments()) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().reloadFailed(), Map.of()));
            return;
        }
        sender.sendMessage(format(plugin.alignmentService().config().messages().reload(), Map.of()));
    }

    private void reset(final CommandSender sender, final String[] args) {
        if (!has(sender, "alignments.reset")) {
            deny(sender);
            return;
        }
        // Exactly one player name is required; extra words are rejected with the usage line.
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /alignment reset <player>", NamedTextColor.RED));
            return;
        }

        // Passing true means an online target always resolves to a profile, even one that has no
        // stored data yet.
        final Optional<AlignmentProfile> profile = resolveProfile(args[1], true);
        if (profile.isEmpty()) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().unknownPlayer(), Map.of()));
            return;
        }
        final AlignmentProfile targetProfile = profile.orElseThrow();
        // The name reported back is the profile's stored name, not the typed argument, so its
        // casing can differ.
        plugin.alignmentService().resetProfile(targetProfile.playerUuid(), targetProfile.lastKnownName());
        sender.sendMessage(format(
                plugin.alignmentService().config().messages().reset(),
                Map.of("player", targetProfile.lastKnownName())
        ));
    }

    private void set(final CommandSender sender, final String[] args) {
        if (!has(sender, "alignments.set")) {
            deny(sender);
            return;
        }
        if (args.length != 5) {
            sender.sendMessage(Component.text(
                    "Usage: /alignment set <player> <trait> <lawful|neutral|chaotic> <good|neutral|evil>",
                    NamedTextColor.RED
            ));
            return;
        }

        final Optional<AlignmentProfile> profile = resolveProfile(args[1], true);
        if (profile.isEmpty()) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().unknownPlayer(), Map.of()));
            return;
        }

        // A parse failure in any of the three values throws before setAlignment runs, so nothing
        // is changed. An IllegalArgumentException raised by setAlignment itself produces the same
        // reply.
        try {
            final CoreTrait trait = CoreTrait.parse(args[2]);
            final LawChaosAxis lawChaosAxis = LawChaosAxis.parse(args[3]);
            final GoodEvilAxis goodEvilAxis = GoodEvilAxis.parse(args[4]);
            final AlignmentProfile targetProfile = profile.orElseThrow();
            final AlignmentResult result = plugin.alignmentService().setAlignment(
                    targetProfile.playerUuid(),
                    targetProfile.lastKnownName(),
                    trait,
                    lawChaosAxis,
                    goodEvilAxis
            );
            sender.sendMessage(format(
                    plugin.alignmentService().config().messages().set(),
                    Map.of("player", targetProfile.lastKnownName(), "alignment", result.displayName())
            ));
        } catch (final IllegalArgumentException exception) {
            sender.sendMessage(Component.text("Invalid alignment value.", NamedTextColor.RED));
        }
    }

    private void sendProfile(final CommandSender sender, final AlignmentProfile profile, final boolean self) {
        final AlignmentResult result = plugin.alignmentService().alignment(profile);
        final String template = self
                ? plugin.alignmentService().config().messages().alignmentSelf()
                : plugin.alignmentService().config().messages().alignmentOther();

        sender.sendMessage(format(template, Map.of(
                "player", profile.lastKnownName(),
                "alignment", result.displayName(),
                "confidence", result.confidenceLevel().displayName()
        )));
        // The verbose lines and the three most recent history entries follow the headline message.
        AlignmentProfileFormatter.verboseLines(profile, result, plugin.alignmentService().config())
                .forEach((line) -> sender.sendMessage(Component.text(line, NamedTextColor.GRAY)));
        sendHistory(sender, profile, 3);
    }

    private void sendHistory(final CommandSender sender, final AlignmentProfile profile, final int limit) {
        final List<AlignmentHistoryEntry> history = profile.recentHistory();
        if (history.isEmpty()) {
            sender.sendMessage(format(plugin.alignmentService().config().messages().historyEmpty(), Map.of()));
            return;
        }

        sender.sendMessage(Component.text("Recent actions:", NamedTextColor.GOLD));
        // Reversing before limiting shows the last entries of recentHistory first. With 25 entries
        // and a limit of 3, entries 25, 24 and 23 appear, in that order.
        history.reversed().stream()
                .limit(limit)
                .forEach((entry) -> sender.sendMessage(Component.text(
                        HISTORY_TIME_FORMAT.format(Instant.ofEpochMilli(entry.timestampMillis())) + " - " + entry.humanReadableDescription(),
                        NamedTextColor.YELLOW
                )));
    }

    /**
     * An exact online-name match wins over stored names. With allowOnlineCreate set to false, an
     * online player without a stored profile yields empty; every caller here passes true.
     */
    private Optional<AlignmentProfile> resolveProfile(final String name, final boolean allowOnlineCreate) {
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            if (allowOnlineCreate) {
                return Optional.of(plugin.alignmentService()
                        .profileFor(online.getUniqueId(), online.getName(), System.currentTimeMillis()));
            }
            return plugin.alignmentService().existingProfile(online.getUniqueId());
        }
        return plugin.alignmentService().findProfileByName(name);
    }

    private boolean has(final CommandSender sender, final String permission) {
        return sender.hasPermission(permission) || sender.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Returns disabled when the integration is off in config, native when its events are
     * unavailable, and otherwise preferred or available according to the config.
     */
    private String integrationState(final boolean configured, final boolean available, final boolean preferred) {
        if (!configured) {
            return "disabled";
        }
        if (!available) {
            return "native";
        }
        return preferred ? "preferred" : "available";
    }

    private String displayBackupPath(final File backupFile) {
        final File parent = backupFile.getParentFile();
        if (parent == null) {
            return backupFile.getName();
        }
        return parent.getName() + "/" + backupFile.getName();
    }

    private void deny(final CommandSender sender) {
        sender.sendMessage(format(plugin.alignmentService().config().messages().noPermission(), Map.of()));
    }

    private Component format(final String template, final Map<String, String> placeholders) {
        return MessageFormatter.message(plugin.alignmentService().config(), template, placeholders);
    }

    private List<String> matching(final List<String> options, final String input) {
        // Prefix matching ignores case, and results are sorted case-insensitively. Duplicates are
        // kept, so an online player named after a subcommand appears twice.
        final String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter((option) -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
