/*
 * Asks an NPC plugin's API, found by class name through Bukkit's services manager and called by
 * reflection, whether a location holds a temporary NPC block. A null location or world, no
 * registered service, a missing method or a failed call all answer false.
 */
package dev.thunder.minecraftplugins.common.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class NpcTemporaryBlockBridge {
    private static final String NPCS_API_CLASS = "dev.thunder.minecraftplugins.npcs.NpcsApi";

    private NpcTemporaryBlockBridge() {
    }

    public static boolean isTemporaryNpcBlock(Location location, Logger logger) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        Optional<Object> service = service();
        if (service.isEmpty()) {
            return false;
        }
        try {
            // The method is looked up on the provider's runtime class on every call, and getMethod
            // finds only public methods.
            Method method = service.orElseThrow().getClass().getMethod("isTemporaryNpcBlock", Location.class);
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(method.invoke(service.orElseThrow(), location));
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            if (logger != null) {
                logger.log(Level.FINE, "Could not query NPC temporary block state.", exception);
            }
            return false;
        }
    }

    // Looks the NPC service up by class name so the NPC plugin is not needed on the classpath.
    private static Optional<Object> service() {
        // Takes the first known service type with the matching name; a null registration leaves
        // the Optional empty.
        return Bukkit.getServicesManager().getKnownServices().stream()
                .filter(type -> type.getName().equals(NPCS_API_CLASS))
                .findFirst()
                .map(Bukkit.getServicesManager()::getRegistration)
                .map(RegisteredServiceProvider::getProvider);
    }
}
