package com.daldelin.artists.common;

import java.util.Locale;

/**
 * One 16×16 chalk face, stored as a 3-bit material level plus a colour per cell.
 */
public final class ChalkFace {
    /**
     * Full form: one byte per cell, row-major with x = cell & 15 and y = cell >> 4.
     */
    public static final int SIZE = 16, PIXELS = SIZE * SIZE, BYTES = PIXELS;
    public static final int NARROW_BYTES = PIXELS / 2; // paged/storage form: two cells per byte

    // Palette: index 0 means no colour; a stored cell keeps colour-1 above its 3 level bits.
    public static final int NONE = 0, WHITE = 1, BLACK = 2, ORANGE = 3, MAGENTA = 4, LIGHT_BLUE = 5,
        YELLOW = 6, LIME = 7, PINK = 8, GRAY = 9, LIGHT_GRAY = 10, CYAN = 11, PURPLE = 12,
        BLUE = 13, BROWN = 14, GREEN = 15, RED = 16, COLORS = 16;
    private static final String[] NAMES = {"none", "white", "black", "orange", "magenta", "light_blue",
        "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red"};
    /**
     * Entry 0 repeats white's value; rgb also falls back to white for out-of-range colours.
     */
    private static final int[] RGB = {0xECE9E0, 0xECE9E0, 0x28272B, 0xE48C42, 0xC65CBA, 0x7EB4E2,
        0xEED458, 0x98CC56, 0xEC9EB6, 0x6E6E74, 0xAAAAAC, 0x44A0AA, 0x8452B4, 0x445CB8,
        0x80583A, 0x567C3A, 0xC8403C};

    public static final int FACES = 6;
    public static final int MAX_LEVEL = 7; // 3-bit material level
    public static final int PASS = 4;      // level added per stroke pass
    public static final int HALO_MAX = 1;  // highest level a neighbouring halo cell reaches
    public static final int RUB = 4;
    public static final double REACH = 3.0;

    private ChalkFace() {}

    /**
     * Stored byte: bits 0-2 hold the level and bits 3-6 hold colour minus one. Level 0 means an
     * empty cell.
     */
    public static int level(byte[] grid, int cell) { return grid[cell] & 7; }
    public static int color(byte[] grid, int cell) {
        int value = grid[cell] & 0xFF;
        return (value & 7) == 0 ? NONE : (value >> 3) + 1;
    }
    public static void set(byte[] grid, int cell, int colour, int level) {
        // Colour is clamped to WHITE..RED, so NONE with a positive level is stored as white. A
        // level of 0 or less always stores a zero byte.
        level = Math.clamp(level, 0, MAX_LEVEL);
        grid[cell] = (byte) (level == 0 ? 0 : ((Math.clamp(colour, WHITE, RED) - 1) << 3) | level);
    }

    public static int colorByName(String name) {
        if (name == null) return NONE;
        String id = name.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (int colour = WHITE; colour <= RED; colour++) if (NAMES[colour].equals(id)) return colour;
        return NONE;
    }
    public static String name(int colour) { return colour < 0 || colour > RED ? NAMES[NONE] : NAMES[colour]; }
    public static int rgb(int colour) { return RGB[colour < 0 || colour > RED ? WHITE : colour]; }
    /** Reduces a colour to white or black by its luma; NONE, WHITE and BLACK stay as they are. */
    public static int plain(int colour) {
        if (colour == NONE || colour == WHITE || colour == BLACK) return colour;
        // Integer luma with 299/587/114 weights. ORANGE 0xE48C42 gives (228*299 + 140*587 +
        // 66*114) / 1000 = 157, so white; BLUE 0x445CB8 gives 95, so black.
        int rgb = rgb(colour), luma = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
        return luma < 118 ? BLACK : WHITE;
    }

    /** Two cells per byte; each nibble holds the 3-bit level plus a black/white bit. */
    public static byte[] widen(byte[] paged) {
        byte[] full = new byte[BYTES];
        // Even cells use the low nibble and odd cells the high one; & 15 drops sign-extension
        // bits. The black bit lands on bit 3, which decodes as colour 2 (BLACK), while a clear bit
        // decodes as WHITE.
        for (int cell = 0; cell < BYTES; cell++) full[cell] = (byte) ((paged[cell >> 1] >> ((cell & 1) << 2)) & 15);
        return full;
    }

    /**
     * Lossy: every colour is reduced to white or black via plain, so narrow then widen keeps only
     * the levels and that choice.
     */
    public static byte[] narrow(byte[] full) {
        byte[] paged = new byte[NARROW_BYTES];
        for (int cell = 0; cell < BYTES; cell++) {
            int level = level(full, cell);
            // Empty cells stay zero; the new array starts zeroed, so OR-ing in nibbles is enough.
            if (level == 0) continue;
            int nibble = level | (plain(color(full, cell)) == BLACK ? 8 : 0);
            paged[cell >> 1] |= (byte) (nibble << ((cell & 1) << 2));
        }
        return paged;
    }

    public static boolean empty(byte[] grid) {
        // A null grid counts as empty.
        if (grid == null) return true;
        for (byte cell : grid) if (cell != 0) return false;
        return true;
    }

    /** Applies one pass at the given centre cells; returns how many centres changed (0 when erasing). */
    public static int stroke(byte[] grid, int[] centres, int colour, boolean erase) {
        boolean[] hit = new boolean[PIXELS];
        // Duplicate and out-of-range centres collapse into at most one hit per cell.
        for (int centre : centres) if (centre >= 0 && centre < PIXELS) hit[centre] = true;
        int changed = 0;
        if (erase) {
            // Each hit centre lowers its 3×3 neighbourhood by PASS. A cell shared by several
            // centres is lowered once per centre, e.g. 7 -> 3 -> 0.
            for (int cell = 0; cell < PIXELS; cell++) {
                if (!hit[cell]) continue;
                int cx = cell & 15, cy = cell >> 4;
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                    int x = cx + dx, y = cy + dy;
                    if (x >= 0 && x <= 15 && y >= 0 && y <= 15) {
                        int neighbour = y * SIZE + x;
                        set(grid, neighbour, color(grid, neighbour), level(grid, neighbour) - PASS);
                    }
                }
            }
            return 0;
        }
        for (int cell = 0; cell < PIXELS; cell++) {
            if (!hit[cell]) continue;
            // A different colour replaces the cell at PASS rather than mixing. An empty or
            // same-colour cell goes 0 -> 4 -> 7 and then stays at MAX_LEVEL.
            int level = level(grid, cell), next = level > 0 && color(grid, cell) != colour ? PASS
                : Math.min(MAX_LEVEL, level + PASS);
            // A same-colour centre already at 7 is not counted.
            if (next != level || color(grid, cell) != colour) changed++;
            set(grid, cell, colour, next);
        }
        // Neighbours only fill bare wall.
        for (int cell = 0; cell < PIXELS; cell++) {
            // Runs only after every centre is painted, so the halo never overwrites a hit cell.
            if (!hit[cell]) continue;
            int cx = cell & 15, cy = cell >> 4;
            int[][] halo = {{cx + 1, cy}, {cx - 1, cy}, {cx, cy + 1}, {cx, cy - 1}};
            for (int[] at : halo) {
                if (at[0] < 0 || at[0] > 15 || at[1] < 0 || at[1] > 15) continue;
                int neighbour = at[1] * SIZE + at[0];
                if (hit[neighbour]) continue;
                int nLevel = level(grid, neighbour);
                if (nLevel == 0) set(grid, neighbour, colour, 1);
                else if (color(grid, neighbour) == colour && nLevel < HALO_MAX) set(grid, neighbour, colour, nLevel + 1);
            }
            // Diagonal neighbours only ever fill empty cells, at level 1.
            int[][] corners = {{cx + 1, cy + 1}, {cx - 1, cy + 1}, {cx + 1, cy - 1}, {cx - 1, cy - 1}};
            for (int[] at : corners) {
                if (at[0] < 0 || at[0] > 15 || at[1] < 0 || at[1] > 15) continue;
                int neighbour = at[1] * SIZE + at[0];
                if (!hit[neighbour] && level(grid, neighbour) == 0) set(grid, neighbour, colour, 1);
            }
        }
        return changed;
    }

    /** Maps a hit point within the block to the face's cell index, clamped to the grid. */
    public static int pixel(int facing, double fx, double fy, double fz) {
        // Face order is down/up/north/south/west/east.
        double u, v;
        // facing values outside 0..5 fall through to east.
        switch (facing) {
            case 0 -> { u = fx; v = 1 - fz; }          // down
            case 1 -> { u = fx; v = fz; }              // up
            case 2 -> { u = 1 - fx; v = 1 - fy; }      // north
            case 3 -> { u = fx; v = 1 - fy; }          // south
            case 4 -> { u = fz; v = 1 - fy; }          // west
            default -> { u = 1 - fz; v = 1 - fy; }     // east
        }
        // A coordinate of exactly 1.0 gives 16 and is clamped to 15. Example: south face, fx =
        // 0.5, fy = 0.9 -> u = 0.5, v = 0.1 -> x = 8, y = 1, cell 24.
        int x = Math.clamp((int) Math.floor(u * SIZE), 0, 15);
        int y = Math.clamp((int) Math.floor(v * SIZE), 0, 15);
        return y * SIZE + x;
    }

    /** Centre of a cell on the face, moved outward by inset. */
    public static double[] surface(int facing, int cell, double inset) {
        // Uses the same u/v mapping as pixel, so with inset 0 the returned centre maps back to the
        // same cell. A negative inset moves the point into the block.
        double u = ((cell & 15) + 0.5) / SIZE, v = ((cell >> 4) + 0.5) / SIZE;
        return switch (facing) {
            case 0 -> new double[]{u, -inset, 1 - v};
            case 1 -> new double[]{u, 1 + inset, v};
            case 2 -> new double[]{1 - u, 1 - v, -inset};
            case 3 -> new double[]{u, 1 - v, 1 + inset};
            case 4 -> new double[]{-inset, 1 - v, u};
            default -> new double[]{1 + inset, 1 - v, 1 - u};
        };
    }

    /** Packs a block position as X(26 bits) | Z(26 bits) | Y(12 bits). */
    public static long pack(int x, int y, int z) {
        // X occupies bits 38-63, Z bits 12-37 and Y bits 0-11. Values wider than 26 or 12 signed
        // bits wrap.
        return ((long) (x & 0x03FFFFFF) << 38) | ((long) (z & 0x03FFFFFF) << 12) | (y & 0xFFFL);
    }
    /**
     * Arithmetic shifts sign-extend each field, so y round-trips over -2048..2047 and x and z over
     * -2^25..2^25-1; e.g. y = -64 comes back as -64.
     */
    public static int x(long pos) { return (int) (pos >> 38); }
    public static int y(long pos) { return (int) ((pos << 52) >> 52); }
    public static int z(long pos) { return (int) ((pos << 26) >> 38); }
}
