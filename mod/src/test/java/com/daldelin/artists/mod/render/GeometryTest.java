/*
 * Casts rays from a fixed eye toward points on a server mount and checks what the client geometry
 * reports. For canvases it checks the pixel under the ray, and for palettes the target under the
 * ray. Misses cover rays beside the canvas, past reach, from behind or from below. A flat decor
 * canvas is hit from above with mirrored coordinates and a measured distance, and it has no
 * palette.
 */
package com.daldelin.artists.mod.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daldelin.artists.common.CanvasSize;
import com.daldelin.artists.common.StrokePoint;
import com.daldelin.artists.mod.Server;
import com.daldelin.artists.mod.client.ClientMount;

import net.minecraft.class_243;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The rays that pick a canvas pixel and a palette part. */
class GeometryTest {
    /**
     * The eye is 2.5 blocks in front of mounts placed at z 3.
     */
    private static final class_243 EYE = new class_243(0.5, 65.62, 5.5);

    private static class_243 toward(Vector3f point) {
        // Gives the unit direction from EYE to the point.
        return new class_243(point.x, point.y, point.z).method_1020(EYE).method_1029();
    }

    @Test
    void aRayPicksTheCanvasPixelUnderIt() {
        // A portrait canvas, whose pixels run from (0, 0) to (191, 255) according to the hits
        // below.
        Server.Mount mount = new Server.Mount(null, 0, 64, 3, 0, false, CanvasSize.PORTRAIT, 0, false);
        ClientMount canvas = mount.client();
        assertEquals(new StrokePoint(0, 0), CanvasGeometry.hit(canvas, EYE, toward(mount.canvas(0.001f, 0.001f)), 7));
        assertEquals(new StrokePoint(191, 255), CanvasGeometry.hit(canvas, EYE, toward(mount.canvas(0.999f, 0.999f)), 7));
        // A canvas fraction of 96/191 across and 64/255 down lands on pixel (96, 64).
        assertEquals(new StrokePoint(96, 64), CanvasGeometry.hit(canvas, EYE, toward(mount.canvas(96 / 191f, 64 / 255f)), 7));
        assertNull(CanvasGeometry.hit(canvas, EYE, toward(mount.canvas(1.1f, 0.5f)), 7), "beside the canvas");
        // A reach of 1 is shorter than the 2.5 blocks to the canvas.
        assertNull(CanvasGeometry.hit(canvas, EYE, toward(mount.canvas(0.5f, 0.5f)), 1), "beyond reach");
        class_243 behind = new class_243(0.5, 65.2, 0);
        // A ray going in +z from z 0 meets the canvas from behind, so it is not a hit.
        assertNull(CanvasGeometry.hit(canvas, behind, new class_243(0, 0, 1), 7), "from behind");
    }

    @Test
    void aFlatDecorCanvasIsMirroredAndSeenFromAbove() {
        ClientMount decor = new Server.Mount(null, 0, 64, 3, 0, true, CanvasSize.SMALL_SQUARE, 0, false).client();
        CanvasGeometry.DecorBounds b = CanvasGeometry.decorBounds(decor);
        // This spot is just inside the x0 and z1 corner, 2 blocks above the block at y 64.
        class_243 above = new class_243(b.x0() + 0.001, 66, 3 + b.z1() - 0.001);
        CanvasGeometry.RayHit hit = CanvasGeometry.rayHit(decor, above, new class_243(0, -1, 0), 7);
        // That corner maps to pixel (127, 0), so the image is mirrored on this axis.
        assertEquals(new StrokePoint(127, 0), hit.point());
        // Looking straight down from y 66, the distance is the drop to the canvas surface, which
        // is 66 - 64 - frontY.
        assertEquals(66 - 64 - b.frontY(), hit.distance(), 1e-4);
        assertNull(CanvasGeometry.rayHit(decor, new class_243(0.5, 63, 3.5), new class_243(0, 1, 0), 7), "from below");
        assertNull(PaletteGeometry.rayHit(decor, above, new class_243(0, -1, 0), 7), "decor has no palette");
    }

    @Test
    void aRayPicksTheSlotTheMixOrTheBoard() {
        Server.Mount mount = Server.Mount.at(0, 64, 3);
        for (int target = 0; target <= 7; target++) {
            PaletteGeometry.RayHit hit = PaletteGeometry.rayHit(mount.client(), EYE, toward(mount.palette(target)), 7);
            // Each target from 0 to 7 is picked when aimed at its own point.
            assertEquals(target, hit.target());
        }
        assertNull(PaletteGeometry.rayHit(mount.client(), EYE, toward(mount.canvas(0.5f, 0.5f)), 7), "over the board");
        PaletteLayout l = PaletteLayout.INSTANCE;
        // Just past slot 0's radius, classify gives 7, and just inside it gives 0.
        assertEquals(7, PaletteGeometry.classify(l.slots[0][0] + l.slotRadius * 1.01, l.slots[0][2]));
        assertEquals(0, PaletteGeometry.classify(l.slots[0][0] + l.slotRadius * 0.99, l.slots[0][2]));
    }
}
