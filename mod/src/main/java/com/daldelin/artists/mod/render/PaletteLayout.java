/*
 * Loads the palette layout once, when the class is first used, into INSTANCE, which
 * PaletteGeometry reads. The constructor takes the tilt, pivot, top height, board rectangle, slot
 * centres and mix ellipse from fixed keys. It divides every length by 16 and converts the tilt
 * from degrees to radians. A missing resource or key throws during class initialisation, so the
 * layout has to be present and complete.
 */
package com.daldelin.artists.mod.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Palette geometry read from a bundled JSON resource, converted from pixels to block units.
 */
public final class PaletteLayout {
    /**
     * The leading slash resolves the resource from the classpath root rather than from this
     * package.
     */
    private static final String PATH =
        "/assets/votiveartists/palette/layout.json";
    public static final PaletteLayout INSTANCE = load();

    public final float tiltRadians;
    public final float pivotX;
    public final float pivotY;
    public final float pivotZ;
    public final float topY;
    public final float boardX0;
    public final float boardZ0;
    public final float boardX1;
    public final float boardZ1;
    public final float slotRadius;
    /**
     * One [x, y, z] entry per slot, in file order; PaletteGeometry compares only x and z.
     */
    public final float[][] slots;
    public final float mixX;
    public final float mixY;
    public final float mixZ;
    public final float mixRadiusX;
    public final float mixRadiusZ;

    private PaletteLayout(JsonObject root) {
        JsonObject tilt = root.getAsJsonObject("tilt");
        JsonArray origin = tilt.getAsJsonArray("origin");
        tiltRadians = (float) Math.toRadians(
            tilt.get("angle").getAsFloat());
        // The pivot comes from the three-element origin array inside the tilt object.
        pivotX = unit(origin.get(0).getAsFloat());
        pivotY = unit(origin.get(1).getAsFloat());
        pivotZ = unit(origin.get(2).getAsFloat());
        topY = unit(root.get("top_y").getAsFloat());
        JsonObject board = root.getAsJsonObject("board");
        boardX0 = unit(board.get("x0").getAsFloat());
        boardZ0 = unit(board.get("z0").getAsFloat());
        boardX1 = unit(board.get("x1").getAsFloat());
        boardZ1 = unit(board.get("z1").getAsFloat());
        slotRadius = unit(root.get("slot_radius").getAsFloat());
        JsonArray slotArray = root.getAsJsonArray("slots");
        slots = new float[slotArray.size()][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = point(slotArray.get(i).getAsJsonArray());
        }
        JsonObject mix = root.getAsJsonObject("mix");
        float[] center = point(mix.getAsJsonArray("center"));
        mixX = center[0];
        mixY = center[1];
        mixZ = center[2];
        mixRadiusX = unit(mix.get("radius_x").getAsFloat());
        mixRadiusZ = unit(mix.get("radius_z").getAsFloat());
    }

    /**
     * Converts pixels to blocks: 8 becomes 0.5 and 24 becomes 1.5.
     */
    private static float unit(float value) {
        return value / 16F;
    }

    /**
     * Reads the first three elements; extra elements are ignored, and fewer than three throw.
     */
    private static float[] point(JsonArray value) {
        return new float[]{
            unit(value.get(0).getAsFloat()),
            unit(value.get(1).getAsFloat()),
            unit(value.get(2).getAsFloat())
        };
    }

    private static PaletteLayout load() {
        try (InputStream stream = PaletteLayout.class.getResourceAsStream(PATH)) {
            if (stream == null) {
                throw new IllegalStateException("Missing " + PATH);
            }
            return new PaletteLayout(JsonParser.parseReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            ).getAsJsonObject());
        } catch (IOException e) {
            // Read failures are rethrown unchecked because this runs inside a static initializer.
            throw new UncheckedIOException(e);
        }
    }
}
