/*
 * Lists the actions that can be scored, each paired with a lowercase hyphenated key. ActionScorer
 * writes that key, not the constant name, into each history entry.
 */
package com.pelmezo.alignments;

public enum AlignmentAction {
    PROTECTED_PLAYER("protected-player"),
    SAVED_PLAYER("saved-player"),
    HEALED_PLAYER("healed-player"),
    HEALED_VILLAGER("healed-villager"),
    UNPROVOKED_PVP_DAMAGE("unprovoked-pvp-damage"),
    UNPROVOKED_PLAYER_KILL("unprovoked-player-kill"),
    RETALIATORY_PLAYER_KILL("retaliatory-player-kill"),
    BETRAYAL("betrayal"),
    COOPERATION("cooperation"),
    VILLAGE_REPAIR("village-repair"),
    VILLAGE_SUPPLY("village-supply"),
    VILLAGE_DAMAGE("village-damage"),
    VILLAGE_THEFT("village-theft"),
    ATTACKED_VILLAGER("attacked-villager"),
    PROTECTED_VILLAGE("protected-village"),
    VILLAGE_RAID_VICTORY("village-raid-victory"),
    CURED_ZOMBIE_VILLAGER("cured-zombie-villager"),
    DAMAGED_VILLAGE_GOLEM("damaged-village-golem");

    /**
     * Renaming a constant leaves its key intact, but editing a key string changes what new history
     * entries carry.
     */
    private final String key;

    AlignmentAction(final String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
