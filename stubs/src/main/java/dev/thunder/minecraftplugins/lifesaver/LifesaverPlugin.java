// Stand-in for the Lifesaver plugin (this maker's other product), written from Alignments' callers.
package dev.thunder.minecraftplugins.lifesaver;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class LifesaverPlugin extends JavaPlugin {
    public Settings settings() {
        return new Settings(getConfig().getBoolean("enabled", true), getConfig().getBoolean("emit-bukkit-events", true));
    }

    /** Host side: announces a protection, calling the event when Lifesaver is enabled and emits events. */
    public void announce(LifesaverProtectionEvent event) {
        if (settings().enabled() && settings().emitBukkitEvents()) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    public record Settings(boolean enabled, boolean emitBukkitEvents) {
    }
}
