/*
 * Checks the chalk case, a plain int array of LENGTH slots. Slot 0 holds the selected colour, and
 * the slot at each ChalkFace colour index holds that colour's remaining uses. full builds a
 * stocked case, and of turns a saved array into a repaired copy. step moves the selection to the
 * next colour that still has uses, and drawing reports the selection only while it has uses.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The chalk case. */
class ChalkCaseStateTest {
    @Test
    void aFullCaseDrawsWhite() {
        int[] state = ChalkCaseState.full(5);
        assertEquals(ChalkCaseState.LENGTH, state.length);
        assertEquals(ChalkFace.WHITE, ChalkCaseState.drawing(state));
        assertEquals(5, state[ChalkFace.RED]);
        assertFalse(ChalkCaseState.empty(state));
    }

    @Test
    void savedStatesAreRepairedOnACopy() {
        assertArrayEquals(ChalkCaseState.full(3), ChalkCaseState.of(null, 3));
        // An array of the wrong length, 4 instead of LENGTH, is rebuilt as a full case, just as
        // null is.
        assertArrayEquals(ChalkCaseState.full(3), ChalkCaseState.of(new int[4], 3));
        int[] saved = new int[ChalkCaseState.LENGTH];
        // 17 is no colour index, so of resets the selection to WHITE.
        saved[0] = 17;
        saved[ChalkFace.BLACK] = 9;
        // 9 uses exceed the limit of 3 and come back as 3. The negative -2 comes back as 0.
        saved[ChalkFace.RED] = -2;
        int[] state = ChalkCaseState.of(saved, 3);
        assertEquals(ChalkFace.WHITE, state[0]);
        assertEquals(3, state[ChalkFace.BLACK]);
        assertEquals(0, state[ChalkFace.RED]);
        assertEquals(9, saved[ChalkFace.BLACK], "the saved array is left alone");
        // WHITE's slot in saved was 0, so WHITE stays selected but drawing gives NONE.
        assertEquals(ChalkFace.NONE, ChalkCaseState.drawing(state), "white has no uses");
    }

    @Test
    void steppingSkipsUsedUpColoursAndWraps() {
        int[] state = new int[ChalkCaseState.LENGTH];
        state[0] = ChalkFace.RED;
        state[ChalkFace.WHITE] = 1;
        state[ChalkFace.BLACK] = 1;
        // Only WHITE and BLACK have uses, so stepping forward from RED lands on WHITE and stepping
        // back from WHITE lands on BLACK.
        assertEquals(ChalkFace.WHITE, ChalkCaseState.step(state, 1));
        state[0] = ChalkFace.WHITE;
        assertEquals(ChalkFace.BLACK, ChalkCaseState.step(state, -1));
        int[] empty = new int[ChalkCaseState.LENGTH];
        // With no colour left, step returns the current selection, CYAN, instead of searching
        // forever.
        empty[0] = ChalkFace.CYAN;
        assertEquals(ChalkFace.CYAN, ChalkCaseState.step(empty, 1));
        assertTrue(ChalkCaseState.empty(empty));
    }
}
