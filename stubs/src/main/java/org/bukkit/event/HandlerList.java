// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.event;

public class HandlerList {
}
