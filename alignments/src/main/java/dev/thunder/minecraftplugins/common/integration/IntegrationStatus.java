/*
 * Holds one snapshot of an optional plugin integration and reduces its flags to one label,
 * checking configuration, then installation, then enablement, then attachment, so the first
 * failing condition decides the label.
 */
package dev.thunder.minecraftplugins.common.integration;

/**
 * Normalized runtime status for optional plugin integrations.
 */
public record IntegrationStatus(
        String pluginName,
        boolean installed,
        boolean enabled,
        boolean configured,
        boolean attached,
        boolean degraded,
        String detail
) {
    public IntegrationStatus {
        // A null or blank plugin name becomes "unknown" and a null detail becomes empty, so later
        // formatting never meets null.
        pluginName = pluginName == null || pluginName.isBlank() ? "unknown" : pluginName;
        detail = detail == null ? "" : detail;
    }

    public String stateLabel() {
        if (!configured) {
            return "disabled";
        }
        if (!installed) {
            return "unavailable";
        }
        if (!enabled) {
            return "installed-disabled";
        }
        if (attached && !degraded) {
            return "attached";
        }
        return degraded ? "degraded" : "enabled";
    }
}
