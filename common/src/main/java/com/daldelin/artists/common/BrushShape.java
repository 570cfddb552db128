package com.daldelin.artists.common;

// Brush tip shape for strokes. Ordinal order matters: every shape after SQUARE is an effect tip.
public enum BrushShape {
    ROUND,
    FLAT,
    FILBERT,
    FAN,
    /**
     * Effect boundary: shapes declared after SQUARE count as effect tips, so non-effect additions
     * go before it.
     */
    SQUARE,
    POINT,
    DRY,
    SPATTER,
    SPONGE,
    GLAZE,
    KNIFE;

    /** true → the tip is an effect pattern, not an overlapping-disc stamp. */
    public boolean effect() { return ordinal() > SQUARE.ordinal(); }
}
