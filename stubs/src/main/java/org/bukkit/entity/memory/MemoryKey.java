// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity.memory;

public final class MemoryKey<T> {
    private MemoryKey() {
    }
}
