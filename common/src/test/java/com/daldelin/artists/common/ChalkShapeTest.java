/*
 * Checks ChalkShape, which finds where chalk can lie on a block built from boxes given as min x,
 * y, z then max x, y, z. depths gives, for one face, each cell's recess depth to the nearest box
 * surface, or NONE where no box covers the cell. mask turns those depths into one flag per cell,
 * requiring an open front for flush cells when asked. clip and onSurface then drop stored chalk
 * and drawn cells that fall outside the mask.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Chalk on shaped blocks, here a lower slab. */
class ChalkShapeTest {
    private static final List<double[]> SLAB = List.of(new double[]{0, 0, 0, 1, 0.5, 1});

    @Test
    void aSlabTopLiesHalfABlockDownAndCarriesChalk() {
        // Face 1 looks down on the slab top at height 0.5, one half below the block top, so every
        // cell has depth 0.5.
        float[] top = ChalkShape.depths(1, SLAB);
        for (float depth : top) assertEquals(0.5f, depth);
        // With the flag false, recessed cells still pass.
        boolean[] mask = ChalkShape.mask(top, false);
        assertTrue(ChalkShape.any(mask), "recessed cells need no open front");
        assertEquals(0.5, ChalkShape.point(1, 0, top, 0)[1], 1e-9);
        // Without depths the point lies on the block face itself at y = 1.
        assertEquals(1.0, ChalkShape.point(1, 0, null, 0)[1], 1e-9);
    }

    @Test
    void flushCellsNeedAnOpenFrontAndUncoveredCellsNeverCount() {
        float[] north = ChalkShape.depths(2, SLAB);
        // On face 2, rows 0 to 7 face the air above the slab and get NONE. From row 8 (cell 128)
        // the slab side is flush, at depth 0.
        assertEquals(ChalkShape.NONE, north[0], "upper half of the side is air");
        assertEquals(0f, north[8 * 16]);
        assertFalse(ChalkShape.any(ChalkShape.mask(north, false)));
        // Flush cells only count when the open flag is true, so row 7 stays out and row 8 is kept.
        boolean[] open = ChalkShape.mask(north, true);
        assertFalse(open[7 * 16]);
        assertTrue(open[8 * 16]);
        // A zero-height box at y = 0 lies at the far side from the top face, so it covers no cell.
        float[] farSide = ChalkShape.depths(1, List.of(new double[]{0, 0, 0, 1, 0, 1}));
        assertEquals(ChalkShape.NONE, farSide[0], "a face at the far side does not count");
    }

    @Test
    void clippingKeepsOnlyExposedCells() {
        boolean[] mask = ChalkShape.mask(ChalkShape.depths(2, SLAB), true);
        byte[] grid = new byte[ChalkFace.BYTES];
        grid[0] = 5;
        grid[200] = 5;
        ChalkShape.clip(grid, mask);
        assertEquals(0, grid[0]);
        assertEquals(5, grid[200]);
        // Cell 0 is masked out and 300 is off the grid. When nothing is removed the same array
        // comes back, and a null mask keeps the input as is.
        int[] drawn = {200, 0, 300};
        assertArrayEquals(new int[]{200}, ChalkShape.onSurface(drawn, mask));
        int[] kept = {200, 201};
        assertSame(kept, ChalkShape.onSurface(kept, mask));
        assertSame(drawn, ChalkShape.onSurface(drawn, null));
    }
}
