/*
 * Renders a mounted palette through draw in up to three steps: each non-empty paint slot becomes a
 * blob model at its layout position, a non-empty mix becomes a mix model at the mixing spot, and a
 * non-negative hover target adds a ring outline. All geometry goes through one world matrix built
 * from the mount and the negated camera position. Blob and mix models are loaded once into static
 * arrays and indexed by the daub's level. emit colours each model quad by its role, and outline
 * draws its ring through line.
 */
package com.daldelin.artists.mod.render;

import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.mod.client.ClientMount;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the paint daubs and the mixing area on a mounted palette, plus the hover outline.
 */
final class PaletteRenderer {
    private static final class_2960 PARTS = class_2960.method_60655("votiveartists", "textures/palette/parts.png");
    private static final PaletteLayout LAYOUT = PaletteLayout.INSTANCE;
    /**
     * Indexed by Daub.level(), so levels 0, 1 and 2 pick the small, medium and large blob file.
     */
    private static final PartModel[] BLOBS = {
            PartModel.load("/assets/votiveartists/models/palette/blob_s.json"),
            PartModel.load("/assets/votiveartists/models/palette/blob_m.json"),
            PartModel.load("/assets/votiveartists/models/palette/blob_l.json"),
    };
    private static final PartModel[] MIXES = {
            PartModel.load("/assets/votiveartists/models/palette/mix_s.json"),
            PartModel.load("/assets/votiveartists/models/palette/mix_m.json"),
            PartModel.load("/assets/votiveartists/models/palette/mix_l.json"),
    };
    /**
     * Base yaw in degrees per slot; slots past the sixth reuse these values through i % 6, so slot
     * 6 turns like slot 0.
     */
    private static final float[] SLOT_YAW = {17f, -32f, 48f, -12f, 70f, -55f};
    static final double MAX_DISTANCE_SQ = 48.0 * 48.0;

    private PaletteRenderer() {
    }

    static void draw(
            class_4597 consumers,
            ClientMount mount,
            PaletteState state,
            double camX,
            double camY,
            double camZ,
            int hoverTarget,
            int light
    ) {
        Matrix4f world = PaletteGeometry.transform(mount, -camX, -camY, -camZ);
        // A null or empty state draws no paint, but the hover outline below still draws.
        if (state != null && !state.empty()) {
            class_4588 vc = consumers.getBuffer(class_1921.method_23578(PARTS));
            // Masking with 31 keeps the seed in 0..31, so twist ranges from -16 to 15 degrees;
            // with a seed of 5, slot 0 turns 17 - 11 = 6 degrees.
            int seed = mount.paintingId().hashCode() & 31;
            // Per-painting yaw offset so boards don't all look identical.
            float twist = seed - 16;
            // Stops at the shorter of the state's slot list and the layout's slot table, so extra
            // entries on either side are ignored.
            for (int i = 0; i < Math.min(state.slots().size(), LAYOUT.slots.length); i++) {
                PaletteState.Daub daub = state.slots().get(i);
                if (daub.empty()) {
                    continue;
                }
                float[] at = LAYOUT.slots[i];
                // Translating before rotating makes the blob turn about its own slot centre rather
                // than about the board origin.
                Matrix4f m = new Matrix4f(world)
                        .translate(at[0], at[1], at[2])
                        .rotateY((float) Math.toRadians(SLOT_YAW[i % SLOT_YAW.length] + twist));
                // OR-ing in 0xff000000 forces full opacity whatever alpha the daub stored; the
                // glint is the same colour blended 72% toward white.
                int color = daub.argb() | 0xff000000;
                emit(vc, m, BLOBS[daub.level()], color, lighten(color, 0.72f), color, light);
            }
            PaletteState.Daub mix = state.mix();
            if (!mix.empty()) {
                Matrix4f m = new Matrix4f(world)
                        .translate(LAYOUT.mixX, LAYOUT.mixY, LAYOUT.mixZ)
                        .rotateY((float) Math.toRadians(20 + twist));
                int color = mix.argb() | 0xff000000;
                // A non-zero stored streak colour is used, made opaque; zero means none, and the
                // streak then falls back to the mix colour lightened by 12%.
                int streak = state.streakArgb() != 0 ? state.streakArgb() | 0xff000000 : lighten(color, 0.12f);
                emit(vc, m, MIXES[mix.level()], color, lighten(color, 0.6f), streak, light);
            }
        }
        if (hoverTarget >= 0) {
            outline(consumers.getBuffer(class_1921.method_23594()), world, hoverTarget);
        }
    }

    /**
     * Writes every quad of the model as four vertices, choosing the colour from the quad's role;
     * the two vectors are reused for every vertex instead of being allocated per corner.
     */
    private static void emit(class_4588 vc, Matrix4f m, PartModel model, int paint, int glint, int streak, int light) {
        Vector3f world = new Vector3f();
        Vector3f normal = new Vector3f();
        for (PartModel.Quad q : model.quads()) {
            int color = switch (q.role()) {
                case PAINT -> paint;
                case GLINT -> glint;
                case STREAK -> streak;
            };
            // The face normal is transformed without translation and renormalized, because any
            // scale in the matrix would change its length; all four corners share it.
            m.transformDirection(normal.set(q.nx(), q.ny(), q.nz())).normalize();
            float[] p = q.positions();
            float[] uv = q.uvs();
            for (int v = 0; v < 4; v++) {
                m.transformPosition(world.set(p[v * 3], p[v * 3 + 1], p[v * 3 + 2]));
                // Per corner this writes the transformed position, the role colour, the corner's
                // UV pair, the fixed overlay constant, the light value and the shared normal.
                vc.method_22912(world.x, world.y, world.z)
                        .method_39415(color)
                        .method_22913(uv[v * 2], uv[v * 2 + 1])
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_22914(normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * Picks an ellipse centre and radii in layout coordinates, then draws the ellipse through the
     * matrix as 32 segments. A target below both slot counts rings that slot at 90% of the slot
     * radius, TARGET_MIX rings the mixing area, and any other value rings the whole board with
     * radii 4% larger than its half-width and half-depth.
     */
    private static void outline(class_4588 lines, Matrix4f m, int target) {
        float cx;
        float cz;
        float rx;
        float rz;
        if (target < PaletteState.SLOTS && target < LAYOUT.slots.length) {
            cx = LAYOUT.slots[target][0];
            cz = LAYOUT.slots[target][2];
            rx = rz = LAYOUT.slotRadius * 0.9f;
        } else if (target == PaletteState.TARGET_MIX) {
            cx = LAYOUT.mixX;
            cz = LAYOUT.mixZ;
            rx = LAYOUT.mixRadiusX;
            rz = LAYOUT.mixRadiusZ;
        } else {
            cx = (LAYOUT.boardX0 + LAYOUT.boardX1) * 0.5f;
            cz = (LAYOUT.boardZ0 + LAYOUT.boardZ1) * 0.5f;
            rx = (LAYOUT.boardX1 - LAYOUT.boardX0) * 0.52f;
            rz = (LAYOUT.boardZ1 - LAYOUT.boardZ0) * 0.52f;
        }
        // Lifts the ring slightly above the board top so it does not lie exactly on the board
        // surface.
        float y = LAYOUT.topY + 0.00625f;
        int segments = 32;
        int color = 0xb4ffffff;
        Vector3f previous = null;
        // Running to i == segments makes the last point, at 2π, land on the first, closing the
        // ring with 33 points and 32 segments.
        for (int i = 0; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            Vector3f point = m.transformPosition(new Vector3f(cx + (float) Math.cos(angle) * rx, y, cz + (float) Math.sin(angle) * rz));
            if (previous != null) {
                line(lines, previous, point, color);
            }
            previous = point;
        }
    }

    /**
     * Emits one segment as two vertices that share the unit direction from start to end as their
     * normal; near-zero segments are dropped, since that direction could not be normalized.
     */
    private static void line(class_4588 lines, Vector3f from, Vector3f to, int color) {
        Vector3f normal = new Vector3f(to).sub(from);
        if (normal.lengthSquared() < 1.0e-10f) {
            return;
        }
        normal.normalize();
        lines.method_22912(from.x, from.y, from.z).method_39415(color).method_22914(normal.x, normal.y, normal.z);
        lines.method_22912(to.x, to.y, to.z).method_39415(color).method_22914(normal.x, normal.y, normal.z);
    }

    /**
     * Moves each channel toward 255 by the fraction k and forces alpha to opaque; with r = 100 and
     * k = 0.72 the result is round(100 + 155 × 0.72) = 212, while k = 0 keeps the colour and k = 1
     * gives white.
     */
    static int lighten(int argb, float k) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        r = Math.round(r + (255 - r) * k);
        g = Math.round(g + (255 - g) * k);
        b = Math.round(b + (255 - b) * k);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
