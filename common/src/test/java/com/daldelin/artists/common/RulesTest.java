/*
 * Checks the lookups and construction rules of the common value types. These cover canvas sizes by
 * id, palette targets and slots, which medium and tip pairs need brush effects, and the bounds
 * StrokePoint and Stroke enforce when built.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Lookups and the rules the values keep. */
class RulesTest {
    @Test
    void canvasSizesAreFoundByTheirId() {
        // byId trims and ignores case. Unknown ids and null give null.
        assertEquals(CanvasSize.PORTRAIT, CanvasSize.byId(" Portrait "));
        assertNull(CanvasSize.byId("huge"));
        assertNull(CanvasSize.byId(null));
    }

    @Test
    void paletteRules() {
        // -1 and 8 fall outside the valid target range that ends at TARGET_BOARD.
        assertTrue(PaletteState.validTarget(0) && PaletteState.validTarget(PaletteState.TARGET_BOARD));
        assertFalse(PaletteState.validTarget(-1) || PaletteState.validTarget(8));
        assertTrue(PaletteState.EMPTY.empty());
        // A mutable copy of the empty slots, so one slot can be set.
        List<PaletteState.Daub> slots = new ArrayList<>(PaletteState.emptySlots());
        // A daub of 1 unit whose level of 9 comes back as MAX_LEVEL.
        slots.set(3, new PaletteState.Daub(0xFF0000FF, 1, 9));
        // A null mix comes back as an empty daub.
        PaletteState state = new PaletteState(slots, null, 0);
        assertFalse(state.empty());
        assertEquals(PaletteState.MAX_LEVEL, state.slots().get(3).level());
        assertTrue(state.mix().empty());
        // The list is changed after construction, but the state does not see the change.
        slots.set(3, PaletteState.Daub.EMPTY);
        assertFalse(state.empty(), "the state keeps its own copy");
        // Five slots are refused, as is a daub with negative units.
        assertThrows(IllegalArgumentException.class, () -> new PaletteState(slots.subList(0, 5), null, 0));
        assertThrows(IllegalArgumentException.class, () -> new PaletteState.Daub(0, -1, 0));
    }

    @Test
    void brushEffectsAreBlendAndEffectTips() {
        // Blend needs brush effects with any tip shown here, but paint only with the POINT tip,
        // not SQUARE.
        assertTrue(Protocol.needsBrushEffects(Medium.BLEND, BrushShape.ROUND));
        assertTrue(Protocol.needsBrushEffects(Medium.PAINT, BrushShape.POINT));
        assertFalse(Protocol.needsBrushEffects(Medium.PAINT, BrushShape.SQUARE));
    }

    @Test
    void pointsAndStrokesStayInBounds() {
        // pressureOf turns 0 into the minimum 1 and brings 0x1FF down to 255.
        assertEquals(1, StrokePoint.pressureOf(0));
        assertEquals(255, StrokePoint.pressureOf(0x1FF));
        // Pressure 0 is refused when a point is built.
        assertThrows(IllegalArgumentException.class, () -> new StrokePoint(0, 0, 0));
        List<StrokePoint> one = List.of(new StrokePoint(0, 0));
        // The radius must lie between 1 and 32. 0 and 33 are refused, as are an empty list, more
        // than MAX_STROKE_POINTS points and a null medium.
        assertThrows(IllegalArgumentException.class, () -> new Stroke(1, Medium.PAINT, BrushShape.ROUND, 0, 0, one));
        assertThrows(IllegalArgumentException.class, () -> new Stroke(1, Medium.PAINT, BrushShape.ROUND, 33, 0, one));
        assertThrows(IllegalArgumentException.class, () -> new Stroke(1, Medium.PAINT, BrushShape.ROUND, 1, 0, List.of()));
        List<StrokePoint> many = Collections.nCopies(Protocol.MAX_STROKE_POINTS + 1, new StrokePoint(0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Stroke(1, Medium.PAINT, BrushShape.ROUND, 1, 0, many));
        assertThrows(NullPointerException.class, () -> new Stroke(1, null, BrushShape.ROUND, 1, 0, one));
    }
}
