package com.daldelin.artists.common;

/** State of one chalk case: the selected colour plus the remaining uses of each colour. */
public final class ChalkCaseState {
    public static final int LENGTH = 17; // [active, white..red]
    private ChalkCaseState() {}

    /**
     * Every colour starts with eraserLevels uses and white is selected. Index k holds the uses of
     * ChalkFace colour k.
     */
    public static int[] full(int eraserLevels) {
        int[] state = new int[LENGTH];
        state[0] = ChalkFace.WHITE;
        for (int color = ChalkFace.WHITE; color <= ChalkFace.RED; color++) state[color] = eraserLevels;
        return state;
    }

    /**
     * A missing or wrong-length save gives a full case. Otherwise the copy has its counts clamped
     * to 0..eraserLevels and an out-of-range selection reset to white.
     */
    public static int[] of(int[] saved, int eraserLevels) {
        if (saved == null || saved.length != LENGTH) return full(eraserLevels);
        int[] state = saved.clone();
        for (int color = ChalkFace.WHITE; color <= ChalkFace.RED; color++) {
            state[color] = Math.clamp(state[color], 0, eraserLevels);
        }
        if (state[0] < ChalkFace.WHITE || state[0] > ChalkFace.RED) state[0] = ChalkFace.WHITE;
        return state;
    }

    /** The selected colour if it still has uses, otherwise NONE. */
    public static int drawing(int[] state) {
        // Relies on state[0] being 1..16, as full and of guarantee.
        return state[state[0]] > 0 ? state[0] : ChalkFace.NONE;
    }

    /** Select the next/previous color that still has uses; empty cases keep their last color. */
    public static int step(int[] state, int direction) {
        int color = state[0];
        for (int tried = 0; tried < ChalkFace.COLORS; tried++) {
            // Wraps within 1..16: from RED (16), stepping +1 gives floorMod(16, 16) + 1 = 1,
            // WHITE.
            color = Math.floorMod(color - 1 + direction, ChalkFace.COLORS) + 1;
            if (state[color] > 0) return color;
        }
        // All 16 tries found no uses, so the selection is left unchanged.
        return state[0];
    }

    public static boolean empty(int[] state) {
        for (int color = ChalkFace.WHITE; color <= ChalkFace.RED; color++) {
            if (state[color] > 0) return false;
        }
        return true;
    }
}
