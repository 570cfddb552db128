/*
 * Exercises ChalkWorld, which stores faces by position and face index, and ChalkAtlas, which gives
 * each stored face a cell on a texture page. ChalkWorld takes a cell when a face gets data and
 * frees it when the face is emptied or its chunk is evicted. The atlas opens numbered pages as
 * cells run out and releases them on close. The last test checks ChalkInput.line, which lists
 * every grid index between two sampled indices.
 */
package com.daldelin.artists.mod.chalk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.ChalkFace;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Stored chalk faces, their atlas cells, and the line between two samples. */
class ChalkWorldTest {
    private static byte[] face(int colour) {
        byte[] grid = new byte[ChalkFace.BYTES];
        // Only grid index 0 is painted, at level 7, which the atlas test relies on when it reads
        // texel (2, 1) as clear.
        ChalkFace.set(grid, 0, colour, 7);
        return grid;
    }

    @Test
    void facesTakeAtlasCellsAndFreeThemWhenEmptiedOrEvicted() {
        Host.start();
        ChalkWorld world = new ChalkWorld();
        long a = ChalkFace.pack(0, 64, 0);
        long b = ChalkFace.pack(-1, 64, 0);
        world.set(a, 0, face(ChalkFace.RED));
        world.set(b, 0, face(ChalkFace.BLUE));
        byte[] copy = world.data(a, 0);
        // Changing the returned array must not change what the world stores.
        copy[0] = 0;
        assertEquals(ChalkFace.RED, ChalkFace.color(world.data(a, 0), 0), "data hands out a copy");

        ChalkAtlas.Slot first = world.sections.get(ChalkWorld.sectionKey(a)).get(new ChalkWorld.Key(a, 0)).slot;
        // An all-zero grid empties the face, so its entry and atlas cell are released.
        world.set(a, 0, new byte[ChalkFace.BYTES]);
        assertNull(world.data(a, 0));
        world.set(a, 1, face(ChalkFace.WHITE));
        // Face 1 of the same block takes the cell that face 0 just freed.
        assertEquals(first, world.sections.get(ChalkWorld.sectionKey(a)).get(new ChalkWorld.Key(a, 1)).slot, "a freed cell is reused");

        // Block b at x -1 is in chunk -1, so evicting that chunk removes b and leaves a in chunk
        // 0.
        world.evictChunk(-1, 0);
        assertNull(world.data(b, 0));
        assertEquals(ChalkFace.WHITE, ChalkFace.color(world.data(a, 1), 0), "other chunks stay");
    }

    @Test
    void theAtlasPaintsCellsWithABorderAndOpensPagesAsItFills() {
        Host.start();
        ChalkAtlas atlas = new ChalkAtlas();
        ChalkAtlas.Slot slot = atlas.allocate();
        atlas.write(slot, 0, 0, face(ChalkFace.RED));
        // Looks up the page-0 texture in the texture manager to read its pixels directly.
        var image = ((class_1043) class_310.method_1551().method_1531().method_4619(atlas.texture(0))).method_4525();
        // Grid index 0 is painted at texel (1, 1), and the border texel at (0, 0) copies it.
        assertEquals(image.method_4315(1, 1), image.method_4315(0, 0), "the border repeats the edge texel");
        assertTrue(image.method_4315(1, 1) >>> 24 > 0);
        assertEquals(0, image.method_4315(2, 1) >>> 24, "an empty texel is clear");
        // With the one-texel border, the first cell starts at u = 1/576.
        assertEquals(1 / 576f, slot.u0());

        // Fills page 0, so the next allocation has to open page 1 at slot 0.
        for (int i = 1; i < ChalkAtlas.PER_PAGE; i++) atlas.allocate();
        assertEquals(new ChalkAtlas.Slot(1, 0), atlas.allocate());
        assertEquals(class_2960.method_60655("votiveartists", "chalk/page_1"), atlas.texture(1));
        atlas.close();
        // close unregisters every page texture, and after that numbering starts again from page 0,
        // slot 0.
        assertNull(class_310.method_1551().method_1531().method_4619(class_2960.method_60655("votiveartists", "chalk/page_0")));
        assertEquals(new ChalkAtlas.Slot(0, 0), atlas.allocate(), "numbering starts again");
    }

    @Test
    void aLineVisitsEveryCellBetweenTwoSamples() {
        // Going from 0 to 35 passes through 17 and 18. Swapping the ends reverses the same path,
        // and equal ends give a single index.
        assertArrayEquals(new int[]{0, 17, 18, 35}, ChalkInput.line(0, 35));
        assertArrayEquals(new int[]{35, 18, 17, 0}, ChalkInput.line(35, 0));
        assertArrayEquals(new int[]{5}, ChalkInput.line(5, 5));
        assertArrayEquals(new int[]{15, 30, 45, 60}, ChalkInput.line(15, 60));
    }
}
