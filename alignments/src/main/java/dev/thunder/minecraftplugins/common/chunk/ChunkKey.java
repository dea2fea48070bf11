/*
 * Record of a world name with integer x and z; equal fields give equal keys.
 */
package dev.thunder.minecraftplugins.common.chunk;

public record ChunkKey(String worldName, int x, int z) {
}
