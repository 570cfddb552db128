/*
 * Places the palette board on the easel and works out which part of it a view ray hits. transform
 * tilts the easel matrix about the layout pivot. rayHit inverts that matrix to work in board
 * space, intersects the ray with a padded elliptical slab, and passes the pick point to classify.
 * classify returns a slot index, the mix area or the bare board.
 */
package com.daldelin.artists.mod.render;

import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.mod.client.ClientMount;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PaletteGeometry {
    private static final PaletteLayout LAYOUT = PaletteLayout.INSTANCE;
    /**
     * These constants define the picking slab around the board top, measured in pixels of 1/16
     * block. The slab reaches a quarter pixel below and 0.6 pixel above, the ellipse is widened by
     * 0.3 pixel, and picks are taken 0.15 pixel above the top.
     */
    private static final float BELOW = 1 / 64F;
    private static final float ABOVE = 0.0375F;
    private static final float PADDING = 0.01875F;
    private static final float PICK_HEIGHT = 3 / 320F;

    private PaletteGeometry() {
    }

    public static Matrix4f transform(
        ClientMount mount,
        double shiftX,
        double shiftY,
        double shiftZ
    ) {
        // Translating to the pivot, rotating, then translating back makes the tilt turn the board
        // about the pivot rather than the easel origin.
        return CanvasGeometry.easelTransform(mount, shiftX, shiftY, shiftZ)
            .translate(LAYOUT.pivotX, LAYOUT.pivotY, LAYOUT.pivotZ)
            .rotateX(LAYOUT.tiltRadians)
            .translate(-LAYOUT.pivotX, -LAYOUT.pivotY, -LAYOUT.pivotZ);
    }

    public static RayHit rayHit(
        ClientMount mount,
        class_243 origin,
        class_243 direction,
        double reach
    ) {
        if (mount == null || mount.decor()) return null;
        // Inverting the origin-shifted matrix puts the ray origin at local zero, so start is the
        // origin in board space and end is the origin plus direction times reach. t runs from 0 to
        // 1 along that segment.
        Matrix4f inverse = transform(
            mount, -origin.field_1352, -origin.field_1351, -origin.field_1350).invert();
        Vector3f start = inverse.transformPosition(new Vector3f());
        Vector3f end = inverse.transformPosition(new Vector3f(
            (float) (direction.field_1352 * reach),
            (float) (direction.field_1351 * reach),
            (float) (direction.field_1350 * reach)));
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float dz = end.z - start.z;
        double cx = (LAYOUT.boardX0 + LAYOUT.boardX1) * 0.5;
        double cz = (LAYOUT.boardZ0 + LAYOUT.boardZ1) * 0.5;
        double rx = (LAYOUT.boardX1 - LAYOUT.boardX0) * 0.5 + PADDING;
        double rz = (LAYOUT.boardZ1 - LAYOUT.boardZ0) * 0.5 + PADDING;
        // Dividing by the half-axes turns the board ellipse into a unit circle, so the entry and
        // exit points solve a quadratic in t.
        double sx = (start.x - cx) / rx;
        double sz = (start.z - cz) / rz;
        double vx = dx / rx;
        double vz = dz / rz;
        double quadA = vx * vx + vz * vz;
        double quadB = 2 * (sx * vx + sz * vz);
        double quadC = sx * sx + sz * sz - 1;
        double radialMin = 0;
        double radialMax = 1;
        // A ray with no horizontal motion hits only if it starts inside the ellipse.
        if (quadA < 1.0E-12) {
            if (quadC > 0) return null;
        } else {
            double discriminant = quadB * quadB - 4 * quadA * quadC;
            if (discriminant < 0) return null;
            double root = Math.sqrt(discriminant);
            radialMin = Math.max(0, (-quadB - root) / (2 * quadA));
            radialMax = Math.min(1, (-quadB + root) / (2 * quadA));
            if (radialMin > radialMax) return null;
        }
        double y0 = LAYOUT.topY - BELOW;
        double y1 = LAYOUT.topY + ABOVE;
        double verticalMin = 0;
        double verticalMax = 1;
        // A near-horizontal ray hits only if it already lies within the slab height.
        if (Math.abs(dy) < 1.0E-7) {
            if (start.y < y0 || start.y > y1) return null;
        } else {
            double first = (y0 - start.y) / dy;
            double second = (y1 - start.y) / dy;
            verticalMin = Math.max(0, Math.min(first, second));
            verticalMax = Math.min(1, Math.max(first, second));
            if (verticalMin > verticalMax) return null;
        }
        double entry = Math.max(radialMin, verticalMin);
        double exit = Math.min(radialMax, verticalMax);
        if (entry > exit) return null;
        // The pick point is where the ray crosses PICK_HEIGHT, clamped into the overlap of both
        // ranges; the reported distance is the entry parameter scaled by reach.
        double t = Math.abs(dy) < 1.0E-7
            ? entry
            : Math.clamp((LAYOUT.topY + PICK_HEIGHT - start.y) / dy, entry, exit);
        return new RayHit(
            classify(start.x + dx * t, start.z + dz * t),
            entry * reach);
    }

    public static int classify(double x, double z) {
        int best = -1;
        double bestDistance = LAYOUT.slotRadius * LAYOUT.slotRadius;
        for (int i = 0; i < Math.min(LAYOUT.slots.length, PaletteState.SLOTS); i++) {
            double ox = x - LAYOUT.slots[i][0];
            double oz = z - LAYOUT.slots[i][2];
            double distance = ox * ox + oz * oz;
            // Because of <=, a later slot wins an exact tie. A point outside every slot radius
            // falls through to the mix ellipse and then to the board.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        if (best >= 0) return best;
        double mx = (x - LAYOUT.mixX) / LAYOUT.mixRadiusX;
        double mz = (z - LAYOUT.mixZ) / LAYOUT.mixRadiusZ;
        return mx * mx + mz * mz <= 1 ? PaletteState.TARGET_MIX : PaletteState.TARGET_BOARD;
    }

    public record RayHit(int target, double distance) {
    }
}
