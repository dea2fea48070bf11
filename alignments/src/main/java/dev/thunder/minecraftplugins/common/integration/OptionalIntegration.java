/*
 * Reads Bukkit's plugin manager and services manager to tell whether an optional plugin is
 * present, enabled and exposing a service, and packs the answer into an IntegrationStatus.
 * serviceStatus builds on service, so a registered provider counts as attached only when the
 * integration is also configured and the plugin enabled.
 */
package dev.thunder.minecraftplugins.common.integration;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Small helpers for optional plugin service integrations. */
public final class OptionalIntegration {
    private OptionalIntegration() {
    }

    public static <T> Optional<T> service(Class<T> serviceClass) {
        RegisteredServiceProvider<T> registration = Bukkit.getServicesManager().getRegistration(serviceClass);
        // Both a missing registration and a registration whose provider is null give an empty
        // Optional.
        return registration == null ? Optional.empty() : Optional.ofNullable(registration.getProvider());
    }

    public static boolean pluginEnabled(String pluginName) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    public static <T> IntegrationStatus serviceStatus(String pluginName, boolean configured, Class<T> serviceClass) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        boolean installed = plugin != null;
        boolean enabled = installed && plugin.isEnabled();
        boolean attached = configured && enabled && service(serviceClass).isPresent();
        // Degraded means configured and enabled but with no provider registered; for example
        // configured=true, enabled=true and no service give attached=false, degraded=true and the
        // last detail message.
        boolean degraded = configured && enabled && !attached;
        String detail;
        if (!configured) {
            detail = "Integration disabled in config.";
        } else if (!installed) {
            detail = "Plugin is not installed.";
        } else if (!enabled) {
            detail = "Plugin is installed but not enabled.";
        } else if (attached) {
            detail = "Service attached.";
        } else {
            detail = "Plugin is enabled but its service API is unavailable.";
        }
        return new IntegrationStatus(pluginName, installed, enabled, configured, attached, degraded, detail);
    }
}
