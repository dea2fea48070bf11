/*
 * Computes geometry for reaching a structure from outside: normalized block bounds, the ring of
 * columns just outside its horizontal footprint, and an order for those columns. exteriorColumns
 * builds candidates with addCandidate. It picks the side facing a target with preferredSide, then
 * sorts by sideRank and squared distance. The remaining public helpers are small tests on the same
 * Bounds.
 */
package dev.thunder.minecraftplugins.common.scaffold;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScaffoldRoutePlanner {
    private ScaffoldRoutePlanner() {
    }

    /**
     * Each axis pair is swapped as needed, so min is never above max whatever the argument order.
     */
    public static Bounds bounds(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return new Bounds(
                worldName,
                Math.min(minX, maxX),
                Math.min(minY, maxY),
                Math.min(minZ, maxZ),
                Math.max(minX, maxX),
                Math.max(minY, maxY),
                Math.max(minZ, maxZ)
        );
    }

    /**
     * Sizes below 1 count as 1, so the footprint always spans at least one block, e.g. origin 10,
     * size 3 gives 10..12.
     */
    public static Bounds footprint(String worldName, int originX, int originY, int originZ, int sizeX, int sizeY, int sizeZ) {
        return bounds(
                worldName,
                originX,
                originY,
                originZ,
                originX + Math.max(1, sizeX) - 1,
                originY + Math.max(1, sizeY) - 1,
                originZ + Math.max(1, sizeZ) - 1
        );
    }

    /**
     * Candidates sit one block outside each edge, with the four diagonal corners left out; e.g. x
     * 0..2, z 0..1 yields 3+3+2+2 = 10 columns.
     */
    public static List<ColumnCandidate> exteriorColumns(Bounds bounds, int targetX, int targetZ) {
        Map<String, ColumnCandidate> candidates = new LinkedHashMap<>();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            addCandidate(candidates, x, bounds.minZ() - 1, targetX, targetZ);
            addCandidate(candidates, x, bounds.maxZ() + 1, targetX, targetZ);
        }
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            addCandidate(candidates, bounds.minX() - 1, z, targetX, targetZ);
            addCandidate(candidates, bounds.maxX() + 1, z, targetX, targetZ);
        }
        List<ColumnCandidate> sorted = new ArrayList<>(candidates.values());
        ExteriorSide preferredSide = preferredSide(bounds, targetX, targetZ);
        // Columns on the side facing the target come first, then the closest ones.
        sorted.sort(Comparator
                .comparingInt((ColumnCandidate candidate) -> sideRank(bounds, candidate, preferredSide))
                .thenComparingLong(ColumnCandidate::distanceSquared)
                .thenComparingInt(ColumnCandidate::x)
                .thenComparingInt(ColumnCandidate::z));
        // Returns an unmodifiable list.
        return List.copyOf(sorted);
    }

    public static boolean insideHorizontal(Bounds bounds, int x, int z) {
        return x >= bounds.minX() && x <= bounds.maxX() && z >= bounds.minZ() && z <= bounds.maxZ();
    }

    public static boolean onPreferredSide(Bounds bounds, int columnX, int columnZ, int targetX, int targetZ) {
        // Distance is irrelevant to the side test, so 0 is passed; a point matching no north,
        // south or west line is classed as EAST by sideOf.
        return sideOf(bounds, new ColumnCandidate(columnX, columnZ, 0L)) == preferredSide(bounds, targetX, targetZ);
    }

    public static boolean safeDrop(int supportedDropBlocks, int maxSafeDropBlocks) {
        // Negative limits count as 0, so only drops of zero or fewer blocks pass then.
        return supportedDropBlocks <= Math.max(0, maxSafeDropBlocks);
    }

    private static void addCandidate(Map<String, ColumnCandidate> candidates, int x, int z, int targetX, int targetZ) {
        // Widened to long so differences and their squares do not overflow int.
        long dx = (long) x - targetX;
        long dz = (long) z - targetZ;
        // The "x:z" key keeps one candidate per column, and the first insert wins.
        candidates.putIfAbsent(x + ":" + z, new ColumnCandidate(x, z, dx * dx + dz * dz));
    }

    private static ExteriorSide preferredSide(Bounds bounds, int targetX, int targetZ) {
        // X is tested before z, so a target diagonally past a corner picks WEST or EAST, e.g.
        // (-5,-5) against 0..4 gives WEST.
        if (targetX < bounds.minX()) {
            return ExteriorSide.WEST;
        }
        if (targetX > bounds.maxX()) {
            return ExteriorSide.EAST;
        }
        if (targetZ < bounds.minZ()) {
            return ExteriorSide.NORTH;
        }
        if (targetZ > bounds.maxZ()) {
            return ExteriorSide.SOUTH;
        }

        // Target lies inside the footprint: pick the side it leans towards from the center.
        double centerX = ((double) bounds.minX() + bounds.maxX()) / 2.0D;
        double centerZ = ((double) bounds.minZ() + bounds.maxZ()) / 2.0D;
        double dx = targetX - centerX;
        double dz = targetZ - centerZ;
        // Equal nonzero offsets go to the z axis, e.g. with center (2,2) the target (3,1) gives
        // NORTH.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx < 0.0D ? ExteriorSide.WEST : ExteriorSide.EAST;
        }
        if (Math.abs(dz) > 0.0D) {
            return dz < 0.0D ? ExteriorSide.NORTH : ExteriorSide.SOUTH;
        }

        // Exactly at the center: use the nearest edge, ties resolved south, north, east, west.
        int west = Math.abs(targetX - bounds.minX());
        int east = Math.abs(bounds.maxX() - targetX);
        int north = Math.abs(targetZ - bounds.minZ());
        int south = Math.abs(bounds.maxZ() - targetZ);
        int nearest = Math.min(Math.min(west, east), Math.min(north, south));
        if (south == nearest) {
            return ExteriorSide.SOUTH;
        }
        if (north == nearest) {
            return ExteriorSide.NORTH;
        }
        if (east == nearest) {
            return ExteriorSide.EAST;
        }
        return ExteriorSide.WEST;
    }

    private static int sideRank(Bounds bounds, ColumnCandidate candidate, ExteriorSide preferredSide) {
        return sideOf(bounds, candidate) == preferredSide ? 0 : 1;
    }

    private static ExteriorSide sideOf(Bounds bounds, ColumnCandidate candidate) {
        // Z edges are tested before x edges; this order matters only for points that are not ring
        // candidates.
        if (candidate.z() == bounds.minZ() - 1) {
            return ExteriorSide.NORTH;
        }
        if (candidate.z() == bounds.maxZ() + 1) {
            return ExteriorSide.SOUTH;
        }
        if (candidate.x() == bounds.minX() - 1) {
            return ExteriorSide.WEST;
        }
        return ExteriorSide.EAST;
    }

    /**
     * NORTH and SOUTH are the minZ and maxZ sides, and WEST and EAST are the minX and maxX sides.
     */
    private enum ExteriorSide {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    public record Bounds(
            String worldName,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
    }

    public record ColumnCandidate(int x, int z, long distanceSquared) {
    }
}
