package com.pelmezo.alignments;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class IntegrationAvailability {
    private IntegrationAvailability() {
    }

    static boolean pluginEnabled(String pluginName) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    static boolean accoladesEventsAvailable() {
        return integrationEventsAvailable("Accolades", "emitBukkitEvents");
    }

    static boolean teamworkEventsAvailable() {
        return integrationEventsAvailable("Teamwork", "emitIntegrationEvents");
    }

    private static boolean integrationEventsAvailable(String pluginName, String eventToggleMethodName) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null || !plugin.isEnabled()) {
            return false;
        }
        // The other plugin's settings are read reflectively so there is no compile-time dependency on it.
        try {
            Object settings = plugin.getClass().getMethod("settings").invoke(plugin);
            return booleanSetting(settings, "enabled") && booleanSetting(settings, eventToggleMethodName);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean booleanSetting(Object settings, String methodName)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (settings == null) {
            return false;
        }
        Object value = settings.getClass().getMethod(methodName).invoke(settings);
        return value instanceof Boolean enabled && enabled;
    }
}
