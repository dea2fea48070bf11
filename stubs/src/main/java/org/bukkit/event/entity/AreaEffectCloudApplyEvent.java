// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class AreaEffectCloudApplyEvent extends Event {
    private final AreaEffectCloud cloud;
    private final List<LivingEntity> affected;

    public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affected) {
        this.cloud = cloud;
        this.affected = affected;
    }

    public AreaEffectCloud getEntity() {
        return cloud;
    }

    public List<LivingEntity> getAffectedEntities() {
        return affected;
    }
}
