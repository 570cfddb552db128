package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.ChalkShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_265;
import net.minecraft.class_638;

/**
 * Where chalk can lie on a block side: the whole face of a full cube, or the cells of a shaped
 * block (slab, stairs) that its collision boxes expose, together with their depth behind the face.
 */
public final class ChalkGeometry
{
    /**
     * A drawable surface. {@code mask} holds one flag per cell in ChalkFace cell order, null for a
     * whole face; {@code rects} holds the drawable cells as {firstU, firstV, lastU, lastV, depth},
     * in cells with the depth in blocks behind the face, null for a whole face.
     */
    public record Surface(boolean[] mask, float[][] rects)
    {
    }

    public static final Surface FULL = new Surface(null, null);

    private ChalkGeometry()
    {
    }

    /**
     * The surface chalk can use on this side of the block, or null. A full cube offers its whole
     * face unless a full cube stands in front of it; other shapes are offered only when shaped is
     * set, and only where a cell is left.
     */
    public static Surface surface(class_638 world, class_2338 pos, class_2680 state, int face, boolean shaped)
    {
        class_265 shape = state.method_26220(world, pos);

        if (shape.method_1110())
        {
            return null;
        }
        class_2350 direction = direction(face);
        class_2338 front = new class_2338(pos.method_10263() + direction.method_10148(),
            pos.method_10264() + direction.method_10164(), pos.method_10260() + direction.method_10165());
        boolean frontOpen = !world.method_8320(front).method_26234(world, front);

        if (state.method_26234(world, pos))
        {
            return frontOpen ? FULL : null;
        }
        if (!shaped)
        {
            return null;
        }
        List<double[]> boxes = new ArrayList<>();

        for (class_238 box : shape.method_1090())
        {
            boxes.add(new double[] { box.field_1323, box.field_1322, box.field_1321,
                box.field_1320, box.field_1325, box.field_1324 });
        }
        float[] depths = ChalkShape.depths(face, boxes);
        boolean[] mask = ChalkShape.mask(depths, frontOpen);

        return ChalkShape.any(mask) ? new Surface(mask, rects(mask, depths)) : null;
    }

    /** The side of a face id, in ChalkFace's order: down, up, north, south, west, east. */
    public static class_2350 direction(int face)
    {
        return class_2350.method_10143(face);
    }

    /**
     * The face's corners in block space, three floats each: cell (0, 0), then along u, the far
     * corner, then along v, as ChalkFace.pixel and ChalkFace.surface orient the face.
     */
    public static float[] corners(int face)
    {
        return switch (face)
        {
            case 0 -> new float[] { 0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0 };
            case 1 -> new float[] { 0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1 };
            case 2 -> new float[] { 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 };
            case 3 -> new float[] { 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1 };
            case 4 -> new float[] { 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0 };
            default -> new float[] { 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1 };
        };
    }

    /**
     * Cells of one depth joined into rectangles: runs along each row, and a run that repeats the
     * one above it at the same depth grows that rectangle downward.
     */
    private static float[][] rects(boolean[] mask, float[] depths)
    {
        List<float[]> rects = new ArrayList<>();
        List<float[]> above = new ArrayList<>();

        for (int v = 0; v < ChalkFace.SIZE; v++)
        {
            List<float[]> row = new ArrayList<>();

            for (int u = 0; u < ChalkFace.SIZE; u++)
            {
                int cell = v * ChalkFace.SIZE + u;

                if (!mask[cell])
                {
                    continue;
                }
                int last = u;

                while (last + 1 < ChalkFace.SIZE && mask[cell + last + 1 - u]
                    && depths[cell + last + 1 - u] == depths[cell])
                {
                    last++;
                }
                float[] run = null;

                for (float[] rect : above)
                {
                    if (rect[0] == u && rect[2] == last && rect[4] == depths[cell])
                    {
                        run = rect;
                    }
                }
                if (run == null)
                {
                    run = new float[] { u, v, last, v, depths[cell] };
                    rects.add(run);
                }
                run[3] = v;
                row.add(run);
                u = last;
            }
            above = row;
        }
        return rects.toArray(new float[0][]);
    }
}
