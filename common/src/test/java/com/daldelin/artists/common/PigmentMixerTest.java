/*
 * Checks PigmentMixer.mix, which combines RGB colours by integer weight into one opaque ARGB
 * colour, mixing them as pigments rather than averaging light.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Pigment mixing. */
class PigmentMixerTest {
    @Test
    void blueAndYellowMakeGreen() {
        // An RGB average would give grey 0x7F7F7F; the pigment mix gives green.
        assertEquals(0xFF008000, PigmentMixer.mix(List.of(0x0000FF, 0xFFFF00), List.of(1, 1)));
    }

    @Test
    void weightsAndInvalidInput() {
        // A negative weight counts as 0, so the mix is all red.
        assertEquals(0xFFFF0000, PigmentMixer.mix(List.of(0xFF0000, 0x0000FF), List.of(2, -5)), "a negative weight counts as 0");
        // A zero total weight, lists of different sizes, and a null list all give 0.
        assertEquals(0, PigmentMixer.mix(List.of(0xFF0000), List.of(0)));
        assertEquals(0, PigmentMixer.mix(List.of(0xFF0000), List.of(1, 1)));
        assertEquals(0, PigmentMixer.mix(null, List.of()));
    }
}
