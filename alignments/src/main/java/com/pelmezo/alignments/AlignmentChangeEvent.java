/*
 * Carries one alignment change to Bukkit listeners: the profile, the results before and after, the
 * triggering action and a description. Bukkit locates listeners through the static getHandlerList
 * and the instance getHandlers, and both return one shared list.
 */
package com.pelmezo.alignments;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class AlignmentChangeEvent extends Event {
    /**
     * A single list is shared by every instance of this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final AlignmentProfile profile;
    private final AlignmentResult previousAlignment;
    private final AlignmentResult newAlignment;
    private final AlignmentAction action;
    private final String description;

    public AlignmentChangeEvent(
            final AlignmentProfile profile,
            final AlignmentResult previousAlignment,
            final AlignmentResult newAlignment,
            final AlignmentAction action,
            final String description
    ) {
        this.profile = profile;
        this.previousAlignment = previousAlignment;
        this.newAlignment = newAlignment;
        this.action = action;
        // A null description becomes an empty string, so listeners never receive null from
        // description().
        this.description = description == null ? "" : description;
    }

    public AlignmentProfile profile() {
        return profile;
    }

    public AlignmentResult previousAlignment() {
        return previousAlignment;
    }

    public AlignmentResult newAlignment() {
        return newAlignment;
    }

    public AlignmentAction action() {
        return action;
    }

    public String description() {
        return description;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
