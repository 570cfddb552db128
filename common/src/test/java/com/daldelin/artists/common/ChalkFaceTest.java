/*
 * Checks ChalkFace, a 16-by-16 grid of cells for one block face, stored in a byte array indexed by
 * cell, where each cell holds a colour and a level. stroke adds one pass of colour to the drawn
 * cells and a level-1 halo on bare neighbours, or lowers levels when erasing. set, level and color
 * work on single cells. narrow and widen shrink a grid to black and white, pack packs a block
 * position into a long, and pixel and surface convert between cells and points on a face.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Chalk faces. */
class ChalkFaceTest {
    @Test
    void passesBuildUpAndHaloTheBareWall() {
        byte[] grid = new byte[ChalkFace.BYTES];
        // -1 and 256 lie off the grid and 17 appears twice, so only one cell is counted as
        // changed.
        assertEquals(1, ChalkFace.stroke(grid, new int[]{17, 17, -1, 256}, ChalkFace.RED, false));
        assertEquals(ChalkFace.PASS, ChalkFace.level(grid, 17));
        assertEquals(ChalkFace.RED, ChalkFace.color(grid, 17));
        // Cell 17 is row 1, column 1, so 18 is its edge neighbour and 0 its corner. 19 is two
        // columns away and stays bare.
        assertEquals(1, ChalkFace.level(grid, 18), "edge neighbour");
        assertEquals(1, ChalkFace.level(grid, 0), "corner neighbour");
        assertEquals(0, ChalkFace.level(grid, 19));

        assertEquals(1, ChalkFace.stroke(grid, new int[]{17}, ChalkFace.RED, false));
        // The second pass reaches MAX_LEVEL, and a third changes nothing, so it counts 0.
        assertEquals(ChalkFace.MAX_LEVEL, ChalkFace.level(grid, 17));
        assertEquals(0, ChalkFace.stroke(grid, new int[]{17}, ChalkFace.RED, false), "a full cell does not count");

        assertEquals(1, ChalkFace.stroke(grid, new int[]{17}, ChalkFace.BLUE, false));
        // A different colour does not add to red's level; it replaces the cell and starts again at
        // PASS.
        assertEquals(ChalkFace.PASS, ChalkFace.level(grid, 17), "another colour replaces at one pass");
        ChalkFace.set(grid, 50, ChalkFace.GREEN, 4);
        ChalkFace.stroke(grid, new int[]{49}, ChalkFace.BLUE, false);
        // Cell 50 is the right neighbour of 49 and so lies in the halo, but the halo only lands on
        // bare cells.
        assertEquals(ChalkFace.GREEN, ChalkFace.color(grid, 50), "the halo does not cover other chalk");
    }

    @Test
    void erasingLowersTheNeighbourhood() {
        byte[] grid = new byte[ChalkFace.BYTES];
        ChalkFace.set(grid, 17, ChalkFace.WHITE, 7);
        ChalkFace.set(grid, 18, ChalkFace.WHITE, 3);
        // Erasing counts no cells, lowers 17 from 7 to 3, and drops neighbour 18 from 3 to a zero
        // byte.
        assertEquals(0, ChalkFace.stroke(grid, new int[]{17}, 0, true));
        assertEquals(3, ChalkFace.level(grid, 17));
        assertEquals(0, grid[18]);
        // A second erase empties 17 as well. empty also accepts null.
        ChalkFace.stroke(grid, new int[]{17}, 0, true);
        assertTrue(ChalkFace.empty(grid));
        assertTrue(ChalkFace.empty(null));
    }

    @Test
    void narrowKeepsLevelsAndReducesColoursToBlackOrWhite() {
        byte[] grid = new byte[ChalkFace.BYTES];
        ChalkFace.set(grid, 0, ChalkFace.RED, 5);
        ChalkFace.set(grid, 1, ChalkFace.YELLOW, 7);
        ChalkFace.set(grid, 255, ChalkFace.NONE, 2);
        // A round trip through narrow keeps each level but turns RED into BLACK, and YELLOW and
        // NONE into WHITE.
        byte[] wide = ChalkFace.widen(ChalkFace.narrow(grid));
        assertArrayEquals(new int[]{5, ChalkFace.BLACK, 7, ChalkFace.WHITE, 2, ChalkFace.WHITE}, new int[]{
            ChalkFace.level(wide, 0), ChalkFace.color(wide, 0), ChalkFace.level(wide, 1), ChalkFace.color(wide, 1),
            ChalkFace.level(wide, 255), ChalkFace.color(wide, 255)});
        // Level 0 clears the whole byte, colour included.
        ChalkFace.set(grid, 0, ChalkFace.RED, 0);
        assertEquals(0, grid[0]);
    }

    @Test
    void positionsPackAndSignExtend() {
        // Negative x and y survive packing because x() and y() sign-extend their fields.
        long pos = ChalkFace.pack(-5, -64, 123456);
        assertEquals(-5, ChalkFace.x(pos));
        assertEquals(-64, ChalkFace.y(pos));
        assertEquals(123456, ChalkFace.z(pos));
    }

    @Test
    void pixelAndSurfaceAreInverses() {
        // For each face and several cells, the point surface gives at inset 0 maps back to the
        // same cell through pixel.
        for (int facing = 0; facing < ChalkFace.FACES; facing++) {
            for (int cell : new int[]{0, 15, 17, 200, 255}) {
                double[] at = ChalkFace.surface(facing, cell, 0);
                assertEquals(cell, ChalkFace.pixel(facing, at[0], at[1], at[2]), "face " + facing);
            }
        }
        // Cell 24 is row 1, column 8 of the 16-wide grid.
        assertEquals(24, ChalkFace.pixel(3, 0.5, 0.9, 1), "south face");
        // A coordinate of exactly 1.0 would fall one column past the grid, so pixel clamps it to
        // column 15.
        assertEquals(15, ChalkFace.pixel(1, 1.0, 1, 0), "the far edge is clamped");
        // On face 1 the inset is added along y, so 0.25 moves the point from 1 to 1.25.
        assertEquals(1 + 0.25, ChalkFace.surface(1, 0, 0.25)[1], "inset moves outward");
    }

    @Test
    void colourNames() {
        // colorByName trims, ignores case, and accepts a space or a hyphen between words. Unknown
        // names and null give NONE.
        assertEquals(ChalkFace.LIGHT_BLUE, ChalkFace.colorByName(" Light Blue"));
        assertEquals(ChalkFace.LIGHT_BLUE, ChalkFace.colorByName("light-blue"));
        assertEquals(ChalkFace.NONE, ChalkFace.colorByName("teal"));
        assertEquals(ChalkFace.NONE, ChalkFace.colorByName(null));
        assertEquals("red", ChalkFace.name(ChalkFace.RED));
        // Index 17 is not a colour, so it names as "none". rgb of -1 falls back to WHITE's colour,
        // and plain maps colours to WHITE or BLACK as narrow does.
        assertEquals("none", ChalkFace.name(17));
        assertEquals(ChalkFace.rgb(ChalkFace.WHITE), ChalkFace.rgb(-1));
        assertEquals(ChalkFace.WHITE, ChalkFace.plain(ChalkFace.ORANGE));
        assertEquals(ChalkFace.BLACK, ChalkFace.plain(ChalkFace.BLUE));
        assertEquals(ChalkFace.NONE, ChalkFace.plain(ChalkFace.NONE));
    }
}
