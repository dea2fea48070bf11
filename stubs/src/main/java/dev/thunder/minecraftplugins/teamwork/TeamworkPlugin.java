// Stand-in for the Teamwork plugin (this maker's other product), written from Alignments' callers.
package dev.thunder.minecraftplugins.teamwork;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeamworkPlugin extends JavaPlugin {
    public Settings settings() {
        return new Settings(getConfig().getBoolean("enabled", true), getConfig().getBoolean("emit-integration-events", true));
    }

    /** Host side: reports cooperation, calling the event when Teamwork is enabled and emits integration events. */
    public void cooperate(TeamworkCooperationEvent event) {
        if (settings().enabled() && settings().emitIntegrationEvents()) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    public record Settings(boolean enabled, boolean emitIntegrationEvents) {
    }
}
