/*
 * Holds three same-sized ARGB pixel arrays for one canvas and flattens them onto white. The
 * constructors enforce the 1..1024 dimension bounds and matching array lengths. The arrays are
 * stored and handed out by reference, so writing into them changes this object; copy gives an
 * independent instance.
 */
package com.daldelin.artists.common;

import java.util.Arrays;

/** Three ARGB layers; composite applies Rasterizer.over as pencil->charcoal->paint. */
public final class PaintingLayers {
    private final int width, height;
    private final int[] pencil, charcoal, paint;

    public PaintingLayers(int width, int height) {
        // checkedArea runs first, so bad dimensions are rejected before width * height is
        // evaluated for the other two arrays.
        this(width, height, new int[checkedArea(width, height)], new int[width * height], new int[width * height]);
    }

    public PaintingLayers(int width, int height, int[] pencil, int[] charcoal, int[] paint) {
        int area = checkedArea(width, height);
        if (pencil.length != area || charcoal.length != area || paint.length != area)
            throw new IllegalArgumentException("layer size");
        this.width = width; this.height = height;
        this.pencil = pencil; this.charcoal = charcoal; this.paint = paint;
    }

    private static int checkedArea(int width, int height) {
        if (width < 1 || height < 1 || width > 1024 || height > 1024)
            throw new IllegalArgumentException("canvas dimensions");
        return Math.multiplyExact(width, height);
    }

    public int width() { return width; }
    public int height() { return height; }
    public int[] pencil() { return pencil; }
    public int[] charcoal() { return charcoal; }
    public int[] paint() { return paint; }

    public PaintingLayers copy() {
        return new PaintingLayers(width, height, Arrays.copyOf(pencil, pencil.length),
            Arrays.copyOf(charcoal, charcoal.length), Arrays.copyOf(paint, paint.length));
    }

    /** Starts from opaque white and composites each layer over it. */
    public int[] composite() {
        int[] out = new int[width * height];
        Arrays.fill(out, 0xFFFF_FFFF);
        for (int i = 0; i < out.length; i++) {
            // The order sets the stacking: charcoal goes over pencil, and paint goes over both.
            out[i] = Rasterizer.over(out[i], pencil[i]);
            out[i] = Rasterizer.over(out[i], charcoal[i]);
            out[i] = Rasterizer.over(out[i], paint[i]);
        }
        return out;
    }

    /** Collapses the composite into the paint layer and clears the others. */
    public void flattenForBake() {
        // The composite is taken before any layer is cleared, because it reads all three arrays.
        int[] flat = composite();
        Arrays.fill(pencil, 0);
        Arrays.fill(charcoal, 0);
        System.arraycopy(flat, 0, paint, 0, paint.length);
    }
}
