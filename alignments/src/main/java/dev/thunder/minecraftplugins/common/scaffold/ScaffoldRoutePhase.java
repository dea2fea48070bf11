/*
 * Four named steps of a scaffold route, from approach to work.
 */
package dev.thunder.minecraftplugins.common.scaffold;

public enum ScaffoldRoutePhase {
    APPROACH_BASE,
    CLIMB_COLUMN,
    ENTER_ROOF,
    WORK
}
