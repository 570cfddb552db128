package com.daldelin.artists.common;

import java.util.Arrays;
import java.util.List;

/**
 * Locates the cells of a 16×16 chalk face on a block's collision boxes.
 * <p>Each cell takes the depth of the nearest box covering it; cells that no box covers within the
 * block get {@link #NONE}.
 */
public final class ChalkShape {
    public static final float NONE = -1f;
    /**
     * Nearest depths above this become NONE, including the Double.MAX_VALUE of an uncovered cell.
     * A box face at the far side of the block does not count.
     */
    private static final double TOO_DEEP = 0.999999;
    private ChalkShape() {}

    /** Per-cell depth of the nearest covering box; {@link #NONE} where no box covers the cell. */
    public static float[] depths(int facing, List<double[]> boxes) {
        float[] depth = new float[ChalkFace.PIXELS];
        for (int cell = 0; cell < depth.length; cell++) {
            // Samples each cell centre on the face plane. Boxes are {minX, minY, minZ, maxX, maxY,
            // maxZ} in block units.
            double[] sample = ChalkFace.surface(facing, cell, 0);
            double nearest = Double.MAX_VALUE;
            for (double[] box : boxes) if (covers(facing, box, sample))
                nearest = Math.min(nearest, depthOf(facing, box));
            // A box reaching past the face gives a negative depth, which is clamped to 0.
            depth[cell] = nearest > TOO_DEEP ? NONE : (float) Math.max(0, nearest);
        }
        return depth;
    }

    /** Cells that can carry chalk; cells flush with the face only count when frontOpen is set. */
    public static boolean[] mask(float[] depths, boolean frontOpen) {
        boolean[] exposed = new boolean[ChalkFace.PIXELS];
        // Depths within 1e-6 of zero count as flush.
        for (int cell = 0; cell < ChalkFace.PIXELS; cell++) exposed[cell] = depths[cell] != NONE && (frontOpen || depths[cell] > 1e-6f);
        return exposed;
    }

    public static boolean any(boolean[] exposed) {
        for (boolean value : exposed) if (value) return true;
        return false;
    }

    /** Clears every cell outside the exposed mask. */
    public static void clip(byte[] grid, boolean[] exposed) {
        if (exposed == null) return;
        for (int cell = 0; cell < ChalkFace.PIXELS; cell++) if (!exposed[cell]) grid[cell] = 0;
    }

    /** Keeps only the drawn cells that are exposed. */
    public static int[] onSurface(int[] drawn, boolean[] exposed) {
        if (exposed == null) return drawn;
        int kept = 0;
        int[] out = new int[drawn.length];
        for (int cell : drawn) if (cell >= 0 && cell < ChalkFace.PIXELS && exposed[cell]) out[kept++] = cell;
        // Returns drawn itself when nothing was dropped, otherwise a trimmed copy.
        return kept == drawn.length ? drawn : Arrays.copyOf(out, kept);
    }

    public static double[] point(int facing, int cell, float[] depths, double inset) {
        // NONE or missing depths place the point on the block face.
        double depth = depths == null || depths[cell] == NONE ? 0 : depths[cell];
        return ChalkFace.surface(facing, cell, inset - depth);
    }

    private static boolean covers(int facing, double[] box, double[] point) {
        // facing / 2 is the normal axis (0 y, 1 z, 2 x), which is not tested. Bounds are strict,
        // but cell centres sit at (k + 0.5) / 16, so box edges on the 1/16 grid never touch them.
        int axis = facing / 2;
        boolean u = axis == 2 || (point[0] > box[0] && point[0] < box[3]);
        boolean v = axis == 0 || (point[1] > box[1] && point[1] < box[4]);
        boolean w = axis == 1 || (point[2] > box[2] && point[2] < box[5]);
        return u && v && w;
    }

    private static double depthOf(int facing, double[] box) {
        return switch (facing) {
            case 0 -> box[1];
            case 1 -> 1 - box[4];
            case 2 -> box[2];
            case 3 -> 1 - box[5];
            case 4 -> box[0];
            default -> 1 - box[3];
        };
    }
}
