/*
 * Fixed set of canvas sizes. Each pairs a lookup id with the pixel grid that strokes paint into
 * and a float footprint for the 3D model. byId turns user-supplied text back into a size.
 */
package com.daldelin.artists.common;

import java.util.Locale;

// The easel's size choices: paint resolution in pixels (width/height) plus the 3D model footprint
// (modelWidth/modelHeight).
public enum CanvasSize {
    SMALL_SQUARE("small_square", 128, 128, 10f, 10f),
    PORTRAIT("portrait", 192, 256, 12.9f, 17.7f),
    LANDSCAPE("landscape", 256, 192, 17.7f, 12.9f),
    LARGE_SQUARE("large_square", 256, 256, 17.7f, 17.7f);

    private final String id;
    private final int width;
    private final int height;
    private final float modelWidth, modelHeight;

    CanvasSize(String id, int width, int height, float modelWidth, float modelHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.modelWidth = modelWidth;
        this.modelHeight = modelHeight;
    }

    public String id() { return id; }
    public int width() { return width; }
    public int height() { return height; }
    public float modelWidth() { return modelWidth; }
    public float modelHeight() { return modelHeight; }

    /**
     * The input is trimmed and lower-cased with the root locale before matching, so " Small_Square
     * " finds SMALL_SQUARE. Null or an unknown id returns null instead of throwing, so callers
     * must check the result.
     */
    public static CanvasSize byId(String id) {
        if (id == null) return null;
        String key = id.trim().toLowerCase(Locale.ROOT);
        for (CanvasSize size : values()) {
            if (size.id.equals(key)) return size;
        }
        return null;
    }

}
