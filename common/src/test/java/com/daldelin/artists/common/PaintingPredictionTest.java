/*
 * Checks PaintingPrediction, which keeps the server's authoritative layers at a revision plus
 * pending strokes keyed by nonce. The pending strokes are drawn over a copy of the server layers
 * to form the visible layers. predict adds or extends a pending stroke, and accept confirms a
 * stroke at the next revision. reject and clearPending withdraw predictions, while rebase and
 * replace install newer server layers. Each call reports a Change: whether anything moved, and
 * whether the visible layers need a full rebuild or only a dirty stroke redrawn.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Predicted strokes reconciled with the server's layers. */
class PaintingPredictionTest {
    /**
     * Opaque red in ARGB, the colour of every dot.
     */
    private static final int RED = 0xFFFF0000;

    /**
     * A one-point paint stroke of radius 1. The nonce is what ties a prediction to its
     * confirmation.
     */
    private static Stroke dot(long nonce, int x, int y) {
        return new Stroke(nonce, Medium.PAINT, BrushShape.ROUND, 1, RED, List.of(new StrokePoint(x, y)));
    }

    /**
     * Reads the paint layer at (x, y) by row-major index.
     */
    private static int at(PaintingLayers layers, int x, int y) {
        return layers.paint()[y * layers.width() + x];
    }

    @Test
    void predictionShowsAtOnceAndAcceptanceMakesItAuthoritative() {
        PaintingLayers base = new PaintingLayers(16, 16);
        PaintingPrediction prediction = new PaintingPrediction(base, 0);
        Stroke stroke = dot(1, 3, 3);

        // A new stroke is drawn straight onto the visible layers, with no full rebuild.
        PaintingPrediction.Change change = prediction.predict(stroke);
        assertTrue(change.changed() && !change.fullRebuild());
        assertEquals(RED, at(prediction.visible(), 3, 3));
        assertEquals(0, at(base, 3, 3), "the server's layers stay untouched");

        // Revision 1 is the one after the starting revision 0, so it is accepted.
        PaintingPrediction.Acceptance accepted = prediction.accept(1, stroke);
        assertTrue(accepted.accepted());
        // The confirmed stroke equals the prediction, so the pixels are already right. With
        // nothing left pending, visible and authoritative become one object.
        assertFalse(accepted.change().changed(), "the exact first prediction needs no redraw");
        assertEquals(1, prediction.revision());
        assertSame(prediction.authoritative(), prediction.visible());
        assertEquals(RED, at(prediction.authoritative(), 3, 3));
    }

    @Test
    void rejectionAndClearingWithdrawPredictions() {
        PaintingPrediction prediction = new PaintingPrediction(new PaintingLayers(16, 16), 0);
        prediction.predict(dot(1, 3, 3));
        prediction.predict(dot(2, 9, 9));
        // Pixels cannot be undrawn in place, so dropping nonce 1 rebuilds the visible layers from
        // the authoritative ones plus the remaining nonce 2.
        assertTrue(prediction.reject(1).fullRebuild());
        assertEquals(0, at(prediction.visible(), 3, 3));
        assertEquals(RED, at(prediction.visible(), 9, 9));
        assertFalse(prediction.reject(1).changed(), "an unknown nonce changes nothing");
        // With no predictions left, visible is the authoritative object again.
        prediction.clearPending();
        assertEquals(0, prediction.pendingCount());
        assertSame(prediction.authoritative(), prediction.visible());
    }

    @Test
    void revisionGapsAreRefusedAndStaleConfirmationsDropTheirPrediction() {
        PaintingPrediction prediction = new PaintingPrediction(new PaintingLayers(16, 16), 4);
        Stroke stroke = dot(1, 3, 3);
        prediction.predict(stroke);
        // From revision 4 only 5 can follow. 6 leaves a gap, so it is refused and the prediction
        // stays pending.
        assertFalse(prediction.accept(6, stroke).accepted());
        assertTrue(prediction.hasPending(1));

        // Revision 4 is not newer than the current one. The confirmation is stale, the revision
        // stays 4, and dropping the prediction forces a rebuild.
        PaintingPrediction.Acceptance stale = prediction.accept(4, stroke);
        assertTrue(stale.accepted() && stale.change().fullRebuild());
        assertFalse(prediction.hasPending(1));
        assertEquals(4, prediction.revision());
        assertEquals(0, at(prediction.visible(), 3, 3));
    }

    @Test
    void anotherStrokeConfirmedFirstIsDrawnUnderThePendingOnes() {
        PaintingPrediction prediction = new PaintingPrediction(new PaintingLayers(16, 16), 0);
        prediction.predict(dot(1, 3, 3));
        // Nonce 9 was never predicted, so it goes into authoritative first and the pending dot is
        // redrawn over it.
        Stroke other = new Stroke(9, Medium.PAINT, BrushShape.ROUND, 1, 0xFF0000FF, List.of(new StrokePoint(8, 8)));
        assertTrue(prediction.accept(1, other).change().fullRebuild());
        assertEquals(0xFF0000FF, at(prediction.visible(), 8, 8));
        assertEquals(RED, at(prediction.visible(), 3, 3));
        assertEquals(0, at(prediction.authoritative(), 3, 3));
    }

    @Test
    void rebaseKeepsPendingStrokesAndReplaceDropsThem() {
        PaintingPrediction prediction = new PaintingPrediction(new PaintingLayers(16, 16), 0);
        prediction.predict(dot(1, 3, 3));
        PaintingLayers newer = new PaintingLayers(16, 16);
        newer.paint()[0] = 0xFF00FF00;
        // rebase takes the newer layers at revision 5 and redraws pending strokes on a copy, so
        // newer itself stays unchanged.
        prediction.rebase(newer, 5);
        assertEquals(5, prediction.revision());
        assertEquals(0xFF00FF00, at(prediction.visible(), 0, 0));
        assertEquals(RED, at(prediction.visible(), 3, 3));
        assertEquals(0, at(newer, 3, 3));

        PaintingLayers replaced = new PaintingLayers(16, 16);
        // replace discards pending strokes, so the given object itself becomes visible.
        prediction.replace(replaced, 6);
        assertEquals(0, prediction.pendingCount());
        assertSame(replaced, prediction.visible());
    }

    @Test
    void anExtendedStrokeDrawsOnlyItsNewPart() {
        PaintingPrediction prediction = new PaintingPrediction(new PaintingLayers(16, 16), 0);
        List<StrokePoint> two = List.of(new StrokePoint(1, 1), new StrokePoint(3, 1));
        // The same nonce with points that start with the old ones counts as an extension.
        prediction.predict(new Stroke(1, Medium.PAINT, BrushShape.ROUND, 1, RED, two));
        List<StrokePoint> four = List.of(two.get(0), two.get(1), new StrokePoint(5, 1), new StrokePoint(7, 1));
        PaintingPrediction.Change change = prediction.predict(new Stroke(1, Medium.PAINT, BrushShape.ROUND, 1, RED, four));
        assertFalse(change.fullRebuild());
        // The dirty stroke starts at the last old point, index 1, so the segment joining it to the
        // new points is drawn.
        assertEquals(four.subList(1, 4), change.dirtyStroke().points());
        assertEquals(RED, at(prediction.visible(), 7, 1));

        // A new colour makes already-drawn pixels wrong, so the whole prediction is rebuilt.
        PaintingPrediction.Change recoloured = prediction.predict(new Stroke(1, Medium.PAINT, BrushShape.ROUND, 1, 0xFF0000FF, four));
        assertTrue(recoloured.fullRebuild());
        assertEquals(0xFF0000FF, at(prediction.visible(), 1, 1));
    }

    @Test
    void newNoncesStopAtTheCap() {
        PaintingPrediction prediction = new PaintingPrediction(new PaintingLayers(16, 16), 0);
        // Fills the pending set to MAX_PENDING_STROKES with nonces 0 upward.
        for (int nonce = 0; nonce < PaintingPrediction.MAX_PENDING_STROKES; nonce++) prediction.predict(dot(nonce, 1, 1));
        // A new nonce past the cap is ignored and draws nothing.
        assertFalse(prediction.predict(dot(1000, 9, 9)).changed());
        assertEquals(0, at(prediction.visible(), 9, 9));
        // An existing nonce may still change, and visible stays a separate object while strokes
        // are pending.
        assertTrue(prediction.predict(dot(0, 9, 9)).changed(), "a pending nonce may still change");
        assertNotSame(prediction.authoritative(), prediction.visible());
    }
}
