// Stand-in for the Lifesaver plugin (this maker's other product), written from Alignments' callers.
package dev.thunder.minecraftplugins.lifesaver;

import java.util.UUID;

public record ProtectionVictim(UUID id, String name) {
}
