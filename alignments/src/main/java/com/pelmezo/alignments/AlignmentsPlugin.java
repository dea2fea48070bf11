/*
 * Bukkit entry point that wires the alignment system together. It merges missing defaults into
 * config.yml, parses them into AlignmentConfig, builds an AlignmentService over an
 * AlignmentStorage, loads data and publishes the service as AlignmentsApi. It then registers the
 * gameplay listeners, integration listeners for Lifesaver or Teamwork, the alignment command and
 * the repeating timers, which are kept in the tasks list. Shutdown and reload both save first and
 * cancel the timers. Reload swaps config and storage on the same service instead of building a new
 * one.
 */
package com.pelmezo.alignments;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class AlignmentsPlugin extends JavaPlugin {
    private AlignmentConfig alignmentConfig;
    private AlignmentService alignmentService;
    /**
     * Every repeating timer started by startTasks, kept so stopTasks can cancel them on disable or
     * reload.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    @Override
    public void onEnable() {
        // Config must be merged and parsed before the storage is built, because the database
        // settings come from it. Loading happens before the service is registered, so API callers
        // and listeners see loaded profiles.
        loadMergedConfig();
        alignmentConfig = AlignmentConfig.fromConfig(getConfig(), getLogger());

        alignmentService = new AlignmentService(
                alignmentConfig,
                new AlignmentStorage(getDataFolder(), getLogger(), alignmentConfig.storage().database())
        );
        alignmentService.load();
        // Highest priority makes this provider the preferred one when several plugins register an
        // AlignmentsApi.
        getServer().getServicesManager().register(AlignmentsApi.class, alignmentService, this, ServicePriority.Highest);

        // One eligibility, resolver and classifier instance is shared by all the listeners below.
        PlayerEligibility eligibility = new PlayerEligibility();
        EntityResolver resolver = new EntityResolver();
        HostileMobClassifier hostileMobClassifier = new HostileMobClassifier();

        getServer().getPluginManager().registerEvents(
                new CombatListener(alignmentService, eligibility, resolver, hostileMobClassifier),
                this
        );
        getServer().getPluginManager().registerEvents(
                new MobProtectionListener(alignmentService, eligibility, resolver, hostileMobClassifier),
                this
        );
        getServer().getPluginManager().registerEvents(
                new OptionalHealingListener(alignmentService, eligibility, resolver),
                this
        );
        getServer().getPluginManager().registerEvents(
                new VillageAlignmentListener(alignmentService, eligibility, resolver, hostileMobClassifier),
                this
        );
        getServer().getPluginManager().registerEvents(new PlayerLifecycleListener(alignmentService, eligibility), this);
        registerIntegrationListeners();
        registerCommand();
        startTasks(eligibility);

        getLogger().info("Alignments enabled.");
    }

    @Override
    public void onDisable() {
        // Timers are cancelled first so none fires during or after the shutdown save. A failed
        // save is only logged.
        stopTasks();

        if (alignmentService != null) {
            if (!alignmentService.saveNow()) {
                getLogger().severe("Alignments could not save data during shutdown. Check storage settings before stopping again.");
            }
            alignmentService.clearTransientState();
        }
        getServer().getServicesManager().unregisterAll(this);

        getLogger().info("Alignments disabled.");
    }

    public AlignmentService alignmentService() {
        return alignmentService;
    }

    /**
     * Saving first means a failed save aborts the reload with the old config, storage and
     * in-memory data still in place; otherwise the fresh load would replace unsaved changes.
     * Listeners and the command registered at enable keep running, and only the timers restart,
     * using the new intervals.
     */
    public boolean reloadAlignments() {
        if (!alignmentService.saveNow()) {
            getLogger().severe("Alignments reload aborted because current data could not be saved.");
            return false;
        }
        loadMergedConfig();
        alignmentConfig = AlignmentConfig.fromConfig(getConfig(), getLogger());
        alignmentService.updateConfig(alignmentConfig);
        alignmentService.updateStorage(new AlignmentStorage(getDataFolder(), getLogger(), alignmentConfig.storage().database()));
        alignmentService.load();
        stopTasks();
        startTasks(new PlayerEligibility());
        return true;
    }

    /**
     * saveDefaultConfig writes the bundled file only when none exists, and reloadConfig reads the
     * disk copy. After a merge the file is saved and read again, so getConfig matches what is on
     * disk.
     */
    private void loadMergedConfig() {
        saveDefaultConfig();
        reloadConfig();
        if (mergeMissingDefaults()) {
            saveConfig();
            reloadConfig();
            getLogger().info("Merged missing Alignments config defaults.");
        }
    }

    private boolean mergeMissingDefaults() {
        // The jar's config.yml is the source of defaults. A missing resource or a read error
        // leaves the file untouched and returns false.
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                getLogger().warning("Could not merge Alignments config defaults because config.yml is missing from the jar.");
                return false;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                return mergeMissingDefaults(getConfig(), defaults);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not merge Alignments config defaults: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Copies only keys that are absent from target, recursing into sections, and reports whether
     * anything was added. contains with ignoreDefault true checks real values only; otherwise
     * Bukkit's defaults would make every default key look present. If the user has a plain value
     * where the default has a section, targetSection is null and the user's value is kept.
     */
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                if (defaultSection == null) {
                    continue;
                }
                if (!target.contains(key, true)) {
                    target.createSection(key);
                    changed = true;
                }
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                if (targetSection != null) {
                    changed |= mergeMissingDefaults(targetSection, defaultSection);
                }
                continue;
            }
            if (!target.contains(key, true)) {
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The built-in cooperation scan runs only when Teamwork events are not preferred. Preferring
     * them needs all three: the integration enabled, the preference set and the events available.
     */
    private boolean nativeCooperationScanEnabled() {
        return !isTeamworkIntegrationPreferred();
    }

    private boolean isTeamworkIntegrationPreferred() {
        return alignmentConfig.integrations().teamwork().enabled()
                && alignmentConfig.integrations().teamwork().preferTeamworkEvents()
                && IntegrationAvailability.teamworkEventsAvailable();
    }

    private void registerIntegrationListeners() {
        if (IntegrationAvailability.pluginEnabled("Lifesaver")) {
            registerIntegrationListener("Lifesaver", "com.pelmezo.alignments.LifesaverAlignmentListener");
        }
        if (IntegrationAvailability.pluginEnabled("Teamwork")) {
            registerIntegrationListener("Teamwork", "com.pelmezo.alignments.TeamworkAlignmentListener");
        }
    }

    /**
     * Loading the listener by name means its class is resolved only when the named plugin is
     * enabled. The class needs a public constructor taking AlignmentService. LinkageError covers
     * classes that cannot link, and any failure is logged instead of stopping enable.
     */
    private void registerIntegrationListener(String pluginName, String listenerClassName) {
        try {
            Class<?> listenerClass = Class.forName(listenerClassName);
            Object listener = listenerClass
                    .getConstructor(AlignmentService.class)
                    .newInstance(alignmentService);
            getServer().getPluginManager().registerEvents((Listener) listener, this);
            getLogger().info("Alignments integration listener registered for " + pluginName + ".");
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            getLogger().warning("Could not register Alignments integration listener for " + pluginName + ": " + exception.getMessage());
        }
    }

    private void registerCommand() {
        PluginCommand command = getCommand("alignment");
        // A missing command entry throws, which aborts onEnable.
        if (command == null) {
            throw new IllegalStateException("Command 'alignment' is missing from plugin.yml.");
        }
        AlignmentCommand alignmentCommand = new AlignmentCommand(this);
        command.setExecutor(alignmentCommand);
        command.setTabCompleter(alignmentCommand);
    }

    /**
     * Bukkit timers count in ticks. Millis divided by 50 converts at 20 ticks per second, and each
     * converted interval is raised to at least 20 ticks. For example, 300000 ms becomes 6000
     * ticks, while 500 ms gives 10 and is raised to 20. The cooperation scan interval is already
     * in ticks and is used as is.
     */
    private void startTasks(PlayerEligibility eligibility) {
        AlignmentConfig config = alignmentService.config();

        if (nativeCooperationScanEnabled()) {
            tasks.add(getServer().getScheduler().runTaskTimer(
                    this,
                    new CooperationScanTask(getServer(), alignmentService, eligibility),
                    config.cooperation().scanIntervalTicks(),
                    config.cooperation().scanIntervalTicks()
            ));
        }

        // Cleanup first runs after 600 ticks, about 30 seconds, and then at its configured
        // interval.
        tasks.add(getServer().getScheduler().runTaskTimer(
                this,
                alignmentService::cleanup,
                600L,
                Math.max(20L, config.antiAbuse().cleanupIntervalMillis() / 50L)
        ));

        tasks.add(getServer().getScheduler().runTaskTimer(
                this,
                alignmentService::saveIfDirty,
                Math.max(20L, config.storage().saveIntervalMillis() / 50L),
                Math.max(20L, config.storage().saveIntervalMillis() / 50L)
        ));

        // Decay is scheduled only if it is enabled in the config that was current at enable or at
        // the last reload.
        if (config.decay().enabled()) {
            tasks.add(getServer().getScheduler().runTaskTimer(
                    this,
                    alignmentService::decayAll,
                    Math.max(20L, config.decay().intervalMillis() / 50L),
                    Math.max(20L, config.decay().intervalMillis() / 50L)
            ));
        }
    }

    private void stopTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
