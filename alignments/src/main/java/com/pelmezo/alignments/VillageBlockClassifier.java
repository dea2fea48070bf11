/*
 * Decides whether a broken block's material is in the configured protected-block set; membership
 * is the only test.
 */
package com.pelmezo.alignments;

import org.bukkit.Material;

public final class VillageBlockClassifier {
    public boolean isProtectedVillageBlock(Material material, AlignmentConfig config) {
        return config.villageActions().protectedBlocks().contains(material);
    }
}
