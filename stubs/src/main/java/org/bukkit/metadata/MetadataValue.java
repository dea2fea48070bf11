// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
