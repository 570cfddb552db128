package com.daldelin.artists.common;

import java.util.ArrayList;
import java.util.List;

/** Synced palette: the daub in each slot, the mix cell, and a streak colour. The shape is
 *  fixed ({@link #SLOTS} slots, always). */
public record PaletteState(List<Daub> slots, Daub mix, int streakArgb) {
    /** Number of palette slots. */
    public static final int SLOTS = 6;

    /** Daub targets: 0–5 are the slots, then the mix cell, then the board. */
    public static final int TARGET_MIX = SLOTS;
    public static final int TARGET_BOARD = SLOTS + 1;

    /** Highest tonal level a daub can hold. */
    public static final int MAX_LEVEL = 2;

    /** A valid daub target: a slot, the mix cell or the board. */
    public static boolean validTarget(int target) {
        return target >= 0 && target <= TARGET_BOARD;
    }

    /** One palette cell's daub: its colour, its unit count, and its tonal level (clamped to
     *  {@code 0..MAX_LEVEL}). The empty cell is {@link #EMPTY} (all zero). */
    public record Daub(int argb, int units, int level) {
        /** The empty cell. */
        public static final Daub EMPTY = new Daub(0, 0, 0);

        public Daub {
            if (units < 0) throw new IllegalArgumentException("units");
            level = Math.clamp(level, 0, MAX_LEVEL);
        }

        /** No units carried. */
        public boolean empty() {
            return units == 0;
        }
    }

    /** Shared default — the all-empty state. */
    public static final PaletteState EMPTY = new PaletteState(emptySlots(), Daub.EMPTY, 0);

    public PaletteState {
        if (slots == null || slots.size() != SLOTS) throw new IllegalArgumentException("slots");
        slots = List.copyOf(slots); // own an immutable copy so later changes to the caller's list can't leak in
        if (mix == null) mix = Daub.EMPTY;
    }

    /** Nothing loaded anywhere — every slot empty, the mix empty too. */
    public boolean empty() {
        if (!mix.empty()) return false;
        for (Daub d : slots) {
            if (!d.empty()) return false;
        }
        return true;
    }

    /** A fresh all-empty slots list (every cell {@link Daub#EMPTY}). */
    public static List<Daub> emptySlots() {
        List<Daub> s = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) s.add(Daub.EMPTY);
        return s;
    }
}
