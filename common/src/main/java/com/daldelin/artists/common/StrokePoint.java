package com.daldelin.artists.common;

/** Canvas-local whole-pixel sample with pressure {@code 1..255}, where {@value #FULL} is full
 *  pressure. */
public record StrokePoint(int x, int y, int pressure) {
    /** Full pressure. */
    public static final int FULL = 255;

    public StrokePoint {
        if (pressure < 1 || pressure > FULL) throw new IllegalArgumentException("pressure");
    }

    public StrokePoint(int x, int y) {
        this(x, y, FULL);
    }

    /** A pressure byte off the wire: a 0 floors at 1 rather than dropping the point. */
    public static int pressureOf(int wireByte) {
        return Math.max(1, wireByte & 0xff);
    }
}
