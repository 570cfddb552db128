/*
 * Turns the cuboid elements of a JSON model resource into flat quads, each with a role, corner
 * positions, UVs and a face normal, for the palette renderer to draw. load reads and parses the
 * classpath resource, compile expands each element into one quad per recognised face, and vector
 * reads the numeric arrays that both rely on. The finished list is copied into an unmodifiable
 * list, so callers cannot add or remove quads.
 */
package com.daldelin.artists.mod.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Minimal reader of the cuboid {@code elements} of a JSON model, turned into quads.
 * The role of each cube is taken from its {@code name}.
 */
public final class PartModel {
    public enum Role {
        PAINT,
        GLINT,
        STREAK
    }

    /** Corner positions in block units (model coordinates divided by 16). */
    public record Quad(Role role, float[] positions, float[] uvs, float nx, float ny, float nz) {
    }

    private final List<Quad> quads;

    private PartModel(List<Quad> quads) {
        this.quads = List.copyOf(quads);
    }

    public List<Quad> quads() {
        return quads;
    }

    /**
     * Throws IllegalStateException when the resource is absent and wraps read failures in
     * UncheckedIOException; because the renderer loads its models in static initializers, either
     * failure shows up when that class initializes.
     */
    public static PartModel load(String path) {
        try (InputStream stream = PartModel.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing " + path);
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Quad> quads = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("elements")) {
                compile(e.getAsJsonObject(), quads);
            }
            return new PartModel(quads);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Taking min and max means it does not matter which corner sits in from and which in to;
     * dividing by 16 turns model units into blocks, so from [0,0,0] to [16,2,16] spans 1 × 0.125 ×
     * 1.
     */
    private static void compile(JsonObject element, List<Quad> out) {
        float[] from = vector(element, "from");
        float[] to = vector(element, "to");
        float x1 = Math.min(from[0], to[0]) / 16, x2 = Math.max(from[0], to[0]) / 16;
        float y1 = Math.min(from[1], to[1]) / 16, y2 = Math.max(from[1], to[1]) / 16;
        float z1 = Math.min(from[2], to[2]) / 16, z2 = Math.max(from[2], to[2]) / 16;
        // A missing name, or any name other than glint or streak, falls back to PAINT.
        Role role = switch (element.has("name") ? element.get("name").getAsString() : "") {
            case "glint" -> Role.GLINT;
            case "streak" -> Role.STREAK;
            default -> Role.PAINT;
        };
        for (Map.Entry<String, JsonElement> f : element.getAsJsonObject("faces").entrySet()) {
            float[] uv = vector(f.getValue().getAsJsonObject(), "uv");
            // Each face lists its corners in an order that pairs with the UV corners u0v0, u1v0,
            // u1v1, u0v1 built below; unrecognised face keys give null and are skipped.
            float[][] corners = switch (f.getKey()) {
                case "north" -> new float[][]{{x2, y2, z1}, {x1, y2, z1}, {x1, y1, z1}, {x2, y1, z1}};
                case "south" -> new float[][]{{x1, y2, z2}, {x2, y2, z2}, {x2, y1, z2}, {x1, y1, z2}};
                case "west" -> new float[][]{{x1, y2, z1}, {x1, y2, z2}, {x1, y1, z2}, {x1, y1, z1}};
                case "east" -> new float[][]{{x2, y2, z2}, {x2, y2, z1}, {x2, y1, z1}, {x2, y1, z2}};
                case "up" -> new float[][]{{x1, y2, z1}, {x2, y2, z1}, {x2, y2, z2}, {x1, y2, z2}};
                case "down" -> new float[][]{{x1, y1, z2}, {x2, y1, z2}, {x2, y1, z1}, {x1, y1, z1}};
                default -> null;
            };
            if (corners == null) {
                continue;
            }
            float[] n = switch (f.getKey()) {
                case "north" -> new float[]{0, 0, -1};
                case "south" -> new float[]{0, 0, 1};
                case "west" -> new float[]{-1, 0, 0};
                case "east" -> new float[]{1, 0, 0};
                case "up" -> new float[]{0, 1, 0};
                // Only down reaches this branch, because every other unknown key was skipped
                // above.
                default -> new float[]{0, -1, 0};
            };
            // UVs are scaled by 16 as well, so [0, 0, 8, 4] becomes u from 0 to 0.5 and v from 0
            // to 0.25.
            float u0 = uv[0] / 16, v0 = uv[1] / 16, u1 = uv[2] / 16, v1 = uv[3] / 16;
            float[] positions = new float[12];
            for (int i = 0; i < 4; i++) {
                System.arraycopy(corners[i], 0, positions, i * 3, 3);
            }
            out.add(new Quad(role, positions, new float[]{u0, v0, u1, v0, u1, v1, u0, v1}, n[0], n[1], n[2]));
        }
    }

    /**
     * Reads an array of any length as floats; callers index from and to as three entries and uv as
     * four.
     */
    private static float[] vector(JsonObject object, String key) {
        JsonArray array = object.getAsJsonArray(key);
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).getAsFloat();
        }
        return result;
    }
}
