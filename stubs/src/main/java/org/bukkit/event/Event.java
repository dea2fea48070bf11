// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.event;

/** Delivered by PluginManager.callEvent to the handlers of its class and of its superclasses. */
public abstract class Event {
    /**
     * Bukkit leaves getHandlers abstract; here every event shares one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
