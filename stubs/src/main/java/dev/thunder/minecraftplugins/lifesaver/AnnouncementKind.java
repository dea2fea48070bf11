// Stand-in for the Lifesaver plugin (this maker's other product), written from Alignments' callers.
package dev.thunder.minecraftplugins.lifesaver;

public enum AnnouncementKind {
    SAVE,
    PROTECT
}
