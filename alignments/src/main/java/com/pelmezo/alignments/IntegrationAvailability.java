/*
 * Static checks of whether companion plugins are installed, enabled and set to emit their events.
 * The event checks read the other plugin's settings and require both its general enable flag and a
 * named toggle to be true.
 */
package com.pelmezo.alignments;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class IntegrationAvailability {
    private IntegrationAvailability() {
    }

    static boolean pluginEnabled(final String pluginName) {
        final Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    static boolean lifesaverEventsAvailable() {
        // Requires the plugin named Lifesaver to report both enabled and emitBukkitEvents as true.
        return integrationEventsAvailable("Lifesaver", "emitBukkitEvents");
    }

    static boolean teamworkEventsAvailable() {
        return integrationEventsAvailable("Teamwork", "emitIntegrationEvents");
    }

    private static boolean integrationEventsAvailable(final String pluginName, final String integrationToggle) {
        final Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        // The other plugin's settings are read reflectively so there is no compile-time dependency on it.
        try {
            final Object settings = plugin.getClass().getMethod("settings").invoke(plugin);
            // Any reflective failure, including a missing settings method or toggle, yields false
            // instead of an error.
            return booleanSetting(settings, "enabled") && booleanSetting(settings, integrationToggle);
        } catch (final IllegalAccessException | InvocationTargetException | NoSuchMethodException
                | SecurityException | LinkageError exception) {
            return false;
        }
    }

    private static boolean booleanSetting(
        final Object settings,
        final String methodName
    ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // A null settings object or a non-Boolean return counts as disabled.
        if (settings == null) {
            return false;
        }
        final Object value = settings.getClass().getMethod(methodName).invoke(settings);
        return value instanceof Boolean bool && bool;
    }
}
