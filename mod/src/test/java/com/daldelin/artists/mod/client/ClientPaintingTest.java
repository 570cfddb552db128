/*
 * Covers ClientPainting, which keeps the latest server snapshot and revision, applies locally
 * predicted strokes on top, and uploads the result to a registered texture. Snapshots with a
 * revision older than or equal to the one held are ignored. A baked snapshot freezes the image and
 * drops the prediction layers. A stroke is accepted only as the next revision. A rejection or
 * clearPredictions removes the unconfirmed strokes from the texture.
 */
package com.daldelin.artists.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.BrushShape;
import com.daldelin.artists.common.Medium;
import com.daldelin.artists.common.PaintingLayers;
import com.daldelin.artists.common.Stroke;
import com.daldelin.artists.common.StrokePoint;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1043;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A canvas on the client: its snapshots, its predictions and its texture. */
class ClientPaintingTest {
    /**
     * An opaque blue dot at (2, 2) with radius 1. The same stroke is predicted, accepted as
     * revision 1 and rejected as revision 1 in the tests.
     */
    private static final Stroke DOT = new Stroke(1, Medium.PAINT, BrushShape.ROUND, 1, 0xFF0000FF, List.of(new StrokePoint(2, 2)));

    private ClientPainting painting;

    @BeforeEach
    void client() {
        Host.start();
        painting = new ClientPainting(UUID.randomUUID());
    }

    private static PaintingLayers layers(int paint) {
        // The layers are 8 by 8, and only the paint at index 0, pixel (0, 0), is set.
        PaintingLayers layers = new PaintingLayers(8, 8);
        layers.paint()[0] = paint;
        return layers;
    }

    private int pixel(int x, int y) {
        // Reads straight from the texture manager, so it shows what was uploaded and not just the
        // painting's own layers.
        return ((class_1043) class_310.method_1551().method_1531().method_4619(painting.textureId())).method_4525().method_4315(x, y);
    }

    @Test
    void olderSnapshotsAreIgnoredAndABakedOneIsFinal() {
        painting.snapshot(layers(0xFF000001), 3, false);
        // Revision 2 is older than 3 and revision 3 is not newer, so both snapshots are ignored
        // and the first one's paint stays.
        painting.snapshot(layers(0xFF000002), 2, false);
        painting.snapshot(layers(0xFF000003), 3, false);
        assertEquals(0xFF000001, painting.authoritativeLayers().paint()[0]);
        // ARGB 0xFF000001 has its low byte in blue, which becomes the 0x01 in bits 16 to 23 of
        // ABGR 0xFF010000.
        assertEquals(0xFF010000, pixel(0, 0), "uploaded as ABGR");

        painting.snapshot(layers(0xFF000004), 3, true);
        assertTrue(painting.baked);
        assertNull(painting.authoritativeLayers(), "a baked image drops its prediction");
        assertEquals(0xFF040000, pixel(0, 0));
        // Even a newer revision, 9, does not replace a baked image.
        painting.snapshot(layers(0xFF000005), 9, false);
        assertEquals(0xFF040000, pixel(0, 0));
        assertFalse(painting.predict(DOT));
        // The image was baked at revision 3, so revision 2 is confirmed as covered and revision 4
        // is not.
        assertTrue(painting.accept(2, DOT) && !painting.accept(4, DOT), "only what the baked image covers is confirmed");
    }

    @Test
    void predictionsReachTheTextureAndLeaveWithTheirRejection() {
        painting.snapshot(layers(0), 0, false);
        assertTrue(painting.predict(DOT));
        // Blue ARGB 0xFF0000FF shows as ABGR 0xFFFF0000.
        assertEquals(0xFFFF0000, pixel(2, 2));
        painting.reject(1);
        // Once the rejected stroke is removed, the texel goes back to opaque white, which is what
        // empty paint shows.
        assertEquals(0xFFFFFFFF, pixel(2, 2));
        assertTrue(painting.predict(DOT));
        assertTrue(painting.accept(1, DOT));
        assertEquals(1, painting.revision);
        // The next revision after 1 is 2, so 5 is refused.
        assertFalse(painting.accept(5, DOT), "a skipped revision is refused");
        painting.clearPredictions();
        assertEquals(0xFFFF0000, pixel(2, 2), "confirmed paint stays");
    }

    @Test
    void closingReleasesTheTexture() {
        painting.snapshot(layers(0), 0, false);
        var id = painting.textureId();
        var texture = class_310.method_1551().method_1531().method_4619(id);
        painting.close();
        assertNull(class_310.method_1551().method_1531().method_4619(id));
        // close also frees the texture's image, and the registration and id are gone as well.
        assertNull(((class_1043) texture).method_4525());
        assertNull(painting.textureId());
    }
}
