/*
 * Checks Rasterizer, which draws a Stroke into PaintingLayers. The medium picks the layer: pencil,
 * charcoal or paint, or the pencil eraser and blend, which act on existing pixels. At each point
 * the brush shape and the pressure-scaled radius set the footprint, and the gaps between points
 * are filled. It also checks the layer operations copy, composite and flattenForBake, and the
 * source-over blend over.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Strokes onto painting layers, and the layer operations. */
class RasterizerTest {
    /**
     * Side of every square test canvas.
     */
    private static final int W = 32;

    static Stroke stroke(Medium medium, BrushShape shape, int radius, int argb, StrokePoint... points) {
        return new Stroke(7, medium, shape, radius, argb, List.of(points));
    }

    /**
     * Counts pixels with non-zero alpha, the measure of how much was drawn.
     */
    private static long painted(int[] layer) {
        return Arrays.stream(layer).filter(p -> p >>> 24 != 0).count();
    }

    @Test
    void eachMediumDrawsOnItsOwnLayerInTheStrokeColour() {
        PaintingLayers layers = new PaintingLayers(W, W);
        Rasterizer.apply(layers, stroke(Medium.PENCIL, BrushShape.ROUND, 2, 0xFF112233, new StrokePoint(5, 5)));
        Rasterizer.apply(layers, stroke(Medium.CHARCOAL, BrushShape.ROUND, 2, 0xFF445566, new StrokePoint(15, 15)));
        Rasterizer.apply(layers, stroke(Medium.PAINT, BrushShape.ROUND, 2, 0xFF3366CC, new StrokePoint(25, 25)));

        // Pencil keeps the stroke's RGB but draws with an alpha of at most 150.
        assertEquals(0x112233, layers.pencil()[5 * W + 5] & 0xFFFFFF);
        assertTrue((layers.pencil()[5 * W + 5] >>> 24) <= 150, "pencil is translucent");
        assertEquals(0x445566, layers.charcoal()[15 * W + 15] & 0xFFFFFF);
        assertEquals(0xFF3366CC, layers.paint()[25 * W + 25]);
        // Each stroke touched only its own layer, so the other layers at its point are zero and
        // the OR is zero.
        assertEquals(0, layers.pencil()[25 * W + 25] | layers.charcoal()[5 * W + 5] | layers.paint()[15 * W + 15]);
        // composite lays the layers over a white canvas, so opaque paint shows unchanged.
        assertEquals(0xFF3366CC, layers.composite()[25 * W + 25]);
        assertEquals(0xFFFFFFFF, layers.composite()[0], "the canvas is white where nothing is drawn");
    }

    @Test
    void segmentsAreFilledBetweenPoints() {
        PaintingLayers layers = new PaintingLayers(W, W);
        Rasterizer.apply(layers, stroke(Medium.PAINT, BrushShape.ROUND, 1, 0xFF000000, new StrokePoint(2, 10), new StrokePoint(28, 10)));
        // Two points 26 pixels apart with radius 1 leave no gap between them.
        for (int x = 2; x <= 28; x++) assertEquals(0xFF000000, layers.paint()[10 * W + x], "x " + x);
    }

    @ParameterizedTest
    @EnumSource(BrushShape.class)
    void everyShapeLeavesPaint(BrushShape shape) {
        PaintingLayers layers = new PaintingLayers(W, W);
        Rasterizer.apply(layers, stroke(Medium.PAINT, shape, 4, 0xFF00AA00, new StrokePoint(16, 16), new StrokePoint(18, 16)));
        assertTrue(painted(layers.paint()) > 0);
    }

    @Test
    void footprintsFollowTheShape() {
        PaintingLayers point = new PaintingLayers(W, W);
        // POINT ignores the radius of 8 and sets a single pixel.
        Rasterizer.apply(point, stroke(Medium.PAINT, BrushShape.POINT, 8, 0xFF000000, new StrokePoint(16, 16)));
        assertEquals(1, painted(point.paint()));

        PaintingLayers square = new PaintingLayers(W, W);
        Rasterizer.apply(square, stroke(Medium.PAINT, BrushShape.SQUARE, 4, 0xFF000000, new StrokePoint(16, 16)));
        PaintingLayers round = new PaintingLayers(W, W);
        Rasterizer.apply(round, stroke(Medium.PAINT, BrushShape.ROUND, 4, 0xFF000000, new StrokePoint(16, 16)));
        // (20, 20) is 4 off the centre in both x and y. That is inside a radius-4 square, but at a
        // distance of about 5.66 it lies outside a radius-4 circle.
        assertTrue(square.paint()[20 * W + 20] != 0 && round.paint()[20 * W + 20] == 0, "only the square fills its corner");

        PaintingLayers flat = new PaintingLayers(W, W);
        Rasterizer.apply(flat, stroke(Medium.PAINT, BrushShape.FLAT, 4, 0xFF000000, new StrokePoint(16, 16)));
        // With radius 4, FLAT reaches (23, 16), 7 to the right, but not (16, 19), only 3 below.
        assertTrue(flat.paint()[16 * W + 23] != 0 && flat.paint()[19 * W + 16] == 0, "flat is twice as wide, half as tall");
    }

    @Test
    void pressureShrinksTheRadiusButNeverBelowOne() {
        // Full pressure keeps the radius. Pressure 1 shrinks 10 to 3, and 1 stays 1.
        assertEquals(10, Rasterizer.pressedRadius(10, StrokePoint.FULL));
        assertEquals(3, Rasterizer.pressedRadius(10, 1));
        assertEquals(1, Rasterizer.pressedRadius(1, 1));
        PaintingLayers light = new PaintingLayers(W, W);
        Rasterizer.apply(light, stroke(Medium.PAINT, BrushShape.ROUND, 6, 0xFF000000, new StrokePoint(16, 16, 1)));
        PaintingLayers full = new PaintingLayers(W, W);
        Rasterizer.apply(full, stroke(Medium.PAINT, BrushShape.ROUND, 6, 0xFF000000, new StrokePoint(16, 16)));
        assertTrue(painted(light.paint()) < painted(full.paint()));
    }

    @Test
    void eraserLiftsPencilOnly() {
        PaintingLayers layers = new PaintingLayers(W, W);
        Rasterizer.apply(layers, stroke(Medium.PENCIL, BrushShape.ROUND, 2, 0xFF000000, new StrokePoint(8, 8)));
        Rasterizer.apply(layers, stroke(Medium.PAINT, BrushShape.ROUND, 2, 0xFF0000FF, new StrokePoint(8, 8)));
        // The eraser clears the pencil's alpha at the dot but leaves the blue paint below it.
        Rasterizer.apply(layers, stroke(Medium.PENCIL_ERASER, BrushShape.ROUND, 2, 0, new StrokePoint(8, 8)));
        assertEquals(0, layers.pencil()[8 * W + 8] >>> 24);
        assertEquals(0xFF0000FF, layers.paint()[8 * W + 8]);
    }

    @Test
    void blendCarriesPaintIntoBareCanvas() {
        PaintingLayers layers = new PaintingLayers(W, W);
        // A red band over columns 0 to 7 of the paint layer.
        for (int y = 0; y < W; y++) for (int x = 0; x < 8; x++) layers.paint()[y * W + x] = 0xFFFF0000;
        // The stroke starts in the band at x 4 and drags red onto bare canvas. (18, 16) lies two
        // pixels short of its end.
        Rasterizer.apply(layers, stroke(Medium.BLEND, BrushShape.ROUND, 3, 0, new StrokePoint(4, 16), new StrokePoint(20, 16)));
        int smudged = layers.paint()[16 * W + 18];
        assertTrue(smudged >>> 24 > 0, "bare canvas picks up paint");
        // The red channel exceeds the blue one.
        assertTrue(((smudged >> 16) & 0xFF) > (smudged & 0xFF), "and it is red");
        assertEquals(0, painted(layers.pencil()), "empty layers carry nothing");
    }

    @Test
    void copyIsIndependentAndFlattenBakesTheComposite() {
        PaintingLayers layers = new PaintingLayers(4, 4);
        // Half-transparent black pencil at pixel 0 and opaque green paint at pixel 1.
        layers.pencil()[0] = 0x80000000;
        layers.paint()[1] = 0xFF00FF00;
        // The copy has its own arrays, so changing it leaves the original as it was.
        PaintingLayers copy = layers.copy();
        assertNotSame(layers.paint(), copy.paint());
        copy.paint()[1] = 0;
        assertEquals(0xFF00FF00, layers.paint()[1]);

        // flattenForBake writes the composite into paint and clears the pencil. Alpha 0x80 black
        // over white gives 255 × (1 − 128/255) = 127, that is 0x7F per channel.
        int[] composite = layers.composite();
        layers.flattenForBake();
        assertEquals(0, painted(layers.pencil()));
        assertEquals(Arrays.toString(composite), Arrays.toString(layers.paint()));
        assertEquals(0xFF7F7F7F, layers.paint()[0], "half-transparent black over white");
    }

    @Test
    void sourceOverBlends() {
        // over(below, above): an opaque top replaces the bottom, and a fully transparent top
        // leaves it. Over an empty bottom the top keeps its own alpha.
        assertEquals(0xFF123456, Rasterizer.over(0xFF000000, 0xFF123456));
        assertEquals(0xFF000000, Rasterizer.over(0xFF000000, 0x00FFFFFF));
        assertEquals(0x80FF0000, Rasterizer.over(0, 0x80FF0000));
    }
}
