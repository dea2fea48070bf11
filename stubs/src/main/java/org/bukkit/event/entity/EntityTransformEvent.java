// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityTransformEvent extends Event {
    private final Entity entity;
    private final Entity transformed;
    private final TransformReason reason;

    public EntityTransformEvent(Entity entity, Entity transformed, TransformReason reason) {
        this.entity = entity;
        this.transformed = transformed;
        this.reason = reason;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getTransformedEntity() {
        return transformed;
    }

    public TransformReason getTransformReason() {
        return reason;
    }

    /**
     * Only three of Bukkit's transform reasons appear here.
     */
    public enum TransformReason {
        CURED,
        INFECTION,
        DROWNED
    }
}
