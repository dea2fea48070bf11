/*
 * Detects when a villager heading for a target block stops making progress. Each observe call
 * compares the villager's current block and squared distance with per-villager state kept in an
 * unsynchronized HashMap. Progress counts only when the distance beats the best so far by a
 * margin. Otherwise, standing still, bouncing between two blocks or moving up and down one column
 * starts a stall timer, and a stall that lasts the window is reported as stalled. recordRecovery
 * counts recovery attempts for the caller and is reset by real progress; clear and retainAll prune
 * the map.
 */
package dev.thunder.minecraftplugins.common.villager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public final class VillagerMovementProgressTracker {

    /**
     * The margin is compared against squared distances: with a best of 16.0, a reading must be at
     * most 15.75 to count as progress.
     */
    private static final double DEFAULT_MIN_IMPROVEMENT_SQUARED = 0.25;

    private final Map<UUID, MovementState> states = new HashMap<>();

    public MovementProgress observe(
        UUID villagerId,
        Location current,
        Location target,
        long nowMillis,
        long stallWindowMillis
    ) {
        return observe(villagerId, current, target, nowMillis, stallWindowMillis, DEFAULT_MIN_IMPROVEMENT_SQUARED);
    }

    public MovementProgress observe(
        UUID villagerId,
        Location current,
        Location target,
        long nowMillis,
        long stallWindowMillis,
        double minImprovementSquared
    ) {
        // Missing input or a target in another world drops any stored state and reports no stall.
        if (villagerId == null
            || current == null
            || target == null
            || !sameWorld(current, target)) {
            if (villagerId != null) {
                states.remove(villagerId);
            }
            return MovementProgress.clear();
        }

        TargetBlock targetBlock = TargetBlock.from(target);
        StepBlock currentBlock = StepBlock.from(current);
        double currentDistanceSquared = distanceSquared(current, target);
        MovementState state = states.get(villagerId);
        // A new villager or a changed target block starts fresh, so the first observation for a
        // target never stalls. Targets are compared per block, so a target that moves within one
        // block keeps its state.
        if (state == null || !state.targetBlock().equals(targetBlock)) {
            state = MovementState.fresh(targetBlock, currentBlock, currentDistanceSquared);
            states.put(villagerId, state);
            return MovementProgress.clear();
        }

        // A negative margin is treated as 0. For example, with a best of 9.0 and a margin of 0.25,
        // a reading of 8.7 is progress and resets stall and recovery state, while 8.9 is not.
        if (currentDistanceSquared <= state.bestDistanceSquared() - Math.max(0.0, minImprovementSquared)) {
            states.put(villagerId, state.withProgress(currentBlock, currentDistanceSquared));
            return MovementProgress.clear();
        }

        // Three stall patterns are checked: the same block as last time, a return to the block
        // before that (A to B to A), or the same x and z at a different y.
        boolean sameBlock = currentBlock.equals(state.lastBlock());
        boolean twoBlockOscillation = state.previousBlock() != null
            && currentBlock.equals(state.previousBlock())
            && !currentBlock.equals(state.lastBlock());
        boolean verticalLoop = currentBlock.sameHorizontal(state.lastBlock())
            && currentBlock.y() != state.lastBlock().y();
        // Reaching a new block without getting closer counts as a plain step; it clears the stall
        // start but keeps the recovery count.
        if (!sameBlock && !twoBlockOscillation && !verticalLoop) {
            states.put(villagerId, state.withStep(currentBlock));
            return MovementProgress.clear(state.recoveryAttempts());
        }

        // A stored value of 0 means no stall is in progress, so the first stalled observation
        // records nowMillis and later ones keep that earlier start.
        long stalledSince = state.stalledSinceMillis() > 0L
            ? state.stalledSinceMillis()
            : nowMillis;
        MovementState stalled = state.withStall(currentBlock, stalledSince);
        states.put(villagerId, stalled);
        // The window is at least 1 ms. For example, with a stall starting at 1000 and a window of
        // 3000, the result is stalled at 4000 but not at 3999.
        long effectiveWindow = Math.max(1L, stallWindowMillis);
        return new MovementProgress(
            nowMillis - stalledSince >= effectiveWindow,
            stalledSince,
            stalled.recoveryAttempts()
        );
    }

    /**
     * Returns 0 for an unknown villager without creating state. The attempt is only counted, and
     * block and stall data are left as they are.
     */
    public int recordRecovery(UUID villagerId) {
        MovementState state = states.get(villagerId);
        if (state == null) {
            return 0;
        }
        MovementState recovered = state.withRecoveryAttempt();
        states.put(villagerId, recovered);
        return recovered.recoveryAttempts();
    }

    public void clear(UUID villagerId) {
        states.remove(villagerId);
    }

    public void clear() {
        states.clear();
    }

    /**
     * A null collection drops every entry; otherwise only ids in the collection are kept.
     */
    public void retainAll(Collection<UUID> activeVillagerIds) {
        if (activeVillagerIds == null) {
            states.clear();
            return;
        }
        states.keySet().removeIf(id -> !activeVillagerIds.contains(id));
    }

    public int size() {
        return states.size();
    }

    private static boolean sameWorld(Location first, Location second) {
        return worldName(first).equals(worldName(second));
    }

    private static String worldName(Location location) {
        World world = location.getWorld();
        return world == null ? "" : world.getName();
    }

    /**
     * Uses squared Euclidean distance on exact coordinates, which is why the margins are squared
     * too.
     */
    private static double distanceSquared(Location first, Location second) {
        double dx = first.getX() - second.getX();
        double dy = first.getY() - second.getY();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * stalledSinceMillis is 0 whenever no stall is in progress.
     */
    public record MovementProgress(boolean stalled, long stalledSinceMillis, int recoveryAttempts) {

        private static MovementProgress clear() {
            return clear(0);
        }

        private static MovementProgress clear(int recoveryAttempts) {
            return new MovementProgress(false, 0L, recoveryAttempts);
        }
    }

    private record TargetBlock(String worldName, int x, int y, int z) {

        private static TargetBlock from(Location location) {
            return new TargetBlock(
                VillagerMovementProgressTracker.worldName(location),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
            );
        }
    }

    /**
     * Same shape as TargetBlock, plus sameHorizontal for the column check; both round coordinates
     * down to the block through getBlockX, getBlockY and getBlockZ.
     */
    private record StepBlock(String worldName, int x, int y, int z) {

        private static StepBlock from(Location location) {
            return new StepBlock(
                VillagerMovementProgressTracker.worldName(location),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
            );
        }

        private boolean sameHorizontal(StepBlock other) {
            return other != null
                && worldName.equals(other.worldName())
                && x == other.x()
                && z == other.z();
        }
    }

    /**
     * Immutable. Each update builds a new copy, which observe puts back into the map, and every
     * copy shifts lastBlock into previousBlock except a recovery-attempt copy.
     */
    private record MovementState(
        TargetBlock targetBlock,
        StepBlock previousBlock,
        StepBlock lastBlock,
        double bestDistanceSquared,
        long stalledSinceMillis,
        int recoveryAttempts
    ) {

        private static MovementState fresh(
            TargetBlock targetBlock,
            StepBlock currentBlock,
            double distanceSquared
        ) {
            return new MovementState(targetBlock, null, currentBlock, distanceSquared, 0L, 0);
        }

        /**
         * Sets a new best distance and clears the stall start and the recovery attempts.
         */
        private MovementState withProgress(StepBlock currentBlock, double distanceSquared) {
            return new MovementState(targetBlock, lastBlock, currentBlock, distanceSquared, 0L, 0);
        }

        private MovementState withStep(StepBlock currentBlock) {
            return new MovementState(
                targetBlock,
                lastBlock,
                currentBlock,
                bestDistanceSquared,
                0L,
                recoveryAttempts
            );
        }

        private MovementState withStall(StepBlock currentBlock, long stalledSince) {
            return new MovementState(
                targetBlock,
                lastBlock,
                currentBlock,
                bestDistanceSquared,
                stalledSince,
                recoveryAttempts
            );
        }

        private MovementState withRecoveryAttempt() {
            return new MovementState(
                targetBlock,
                previousBlock,
                lastBlock,
                bestDistanceSquared,
                stalledSinceMillis,
                recoveryAttempts + 1
            );
        }
    }
}
