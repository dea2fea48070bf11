// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.plugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One provider a service: the one registered with the highest priority. */
public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new LinkedHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<?> existing = registrations.get(service);
        // Only one provider is kept, so unregistering it leaves none; Bukkit keeps all providers
        // and falls back to the next.
        if (existing == null || existing.getPriority().compareTo(priority) <= 0) {
            registrations.put(service, new RegisteredServiceProvider<>(provider, plugin, priority));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }

    public Collection<Class<?>> getKnownServices() {
        return List.copyOf(registrations.keySet());
    }

    public void unregisterAll(Plugin plugin) {
        registrations.values().removeIf(registration -> registration.getPlugin() == plugin);
    }
}
