// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
