// Stand-in for the NPC plugin's API (this maker's other product), written from NpcTemporaryBlockBridge's call.
package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;

public interface NpcsApi {
    boolean isTemporaryNpcBlock(Location location);
}
