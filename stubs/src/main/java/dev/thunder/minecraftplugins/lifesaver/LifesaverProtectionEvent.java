// Stand-in for the Lifesaver plugin (this maker's other product), written from Alignments' callers.
package dev.thunder.minecraftplugins.lifesaver;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.Event;

/** Called when a player saved or protected other players from an attacker. */
public class LifesaverProtectionEvent extends Event {
    private final UUID protectorId;
    private final String protectorName;
    private final String attackerName;
    private final AnnouncementKind kind;
    private final List<ProtectionVictim> victims;

    public LifesaverProtectionEvent(UUID protectorId, String protectorName, String attackerName, AnnouncementKind kind, List<ProtectionVictim> victims) {
        this.protectorId = protectorId;
        this.protectorName = protectorName;
        this.attackerName = attackerName;
        this.kind = kind;
        this.victims = victims;
    }

    public UUID protectorId() {
        return protectorId;
    }

    public String protectorName() {
        return protectorName;
    }

    public String attackerName() {
        return attackerName;
    }

    public AnnouncementKind kind() {
        return kind;
    }

    public List<ProtectionVictim> victims() {
        return victims;
    }
}
