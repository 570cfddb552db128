package com.daldelin.artists.mod.render;

import com.daldelin.artists.common.StrokePoint;
import com.daldelin.artists.mod.client.ClientMount;
import com.daldelin.furniture.api.client.FurnitureClientApi;

import net.minecraft.class_243;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Where the canvas screen sits in its model, plus the ray-to-canvas hit test built on it. Easel
 * mounts use a vertical screen plane at {@link #FRONT_Z}; decor mounts use a horizontal plane at
 * {@link #DECOR_FRONT_Y}.
 */
public final class CanvasGeometry {
    /** The screen's center X, in model coordinates. */
    public static final float CENTER_X = 0.503125f;
    /** The screen's bottom edge. */
    public static final float BOTTOM_Y = 0.89375f;
    /** The front screen plane's Z. */
    public static final float FRONT_Z = 0.625f;
    /** The back screen plane's Z. */
    public static final float BACK_Z = 0.59125f;

    /** The decor screen's front plane Y. */
    public static final float DECOR_FRONT_Y = 0.0375f;

    /** The decor screen's back plane Y. */
    public static final float DECOR_BACK_Y = 0.00625f;

    private CanvasGeometry() {
    }

    /** The screen's model-space extents. */
    public record Bounds(float x0, float y0, float z0, float x1, float y1, float z1) {
    }

    public record DecorBounds(float x0, float z0, float x1, float z1, float frontY, float backY) {
    }

    /** The screen's extents for a mount, centered on {@link #CENTER_X}. */
    public static Bounds bounds(ClientMount m) {
        // Model sizes are in sixteenths of a block, so dividing by 32 gives half the width: a
        // modelWidth of 16 gives a half-width of 0.5.
        float half = m.size().modelWidth() / 32f;
        // z0 is the front plane and z1 the back, so z0 > z1; the record is not min/max ordered on
        // Z.
        return new Bounds(CENTER_X - half, BOTTOM_Y, FRONT_Z, CENTER_X + half,
                BOTTOM_Y + m.size().modelHeight() / 16f, BACK_Z);
    }

    public static DecorBounds decorBounds(ClientMount m) {
        float halfX = m.size().modelWidth() / 32f;
        // A decor screen lies flat, so modelHeight runs along Z, and both axes are centered on
        // 0.5.
        float halfZ = m.size().modelHeight() / 32f;
        return new DecorBounds(0.5f - halfX, 0.5f - halfZ, 0.5f + halfX, 0.5f + halfZ,
                DECOR_FRONT_Y, DECOR_BACK_Y);
    }

    /**
     * The easel transform, tilted back 10 degrees about X for non-decor mounts. Picking uses the
     * inverse, so hits agree with the draw.
     */
    public static Matrix4f transform(ClientMount m, double eyeX, double eyeY, double eyeZ) {
        Matrix4f pose = easelTransform(m, eyeX, eyeY, eyeZ);
        if (m.decor()) return pose;
        // The tilt rotates about the point (0.68125, 0.875, 0.70625): move there, rotate, then
        // move back, so that point stays fixed.
        return pose.translate(0.68125f, 0.875f, 0.70625f)
                .rotateX((float) Math.toRadians(-10.0))
                .translate(-0.68125f, -0.875f, -0.70625f);
    }

    public static Matrix4f easelTransform(ClientMount m, double eyeX, double eyeY, double eyeZ) {
        return FurnitureClientApi.pieceTransform(m.pos(), m.rotation(),
                m.offset(), m.yaw(), m.decor(), eyeX, eyeY, eyeZ);
    }

    /**
     * The screen cell a ray over the mount hits, or null when it misses. {@code dir} is a unit
     * direction; {@code maxT} bounds the ray so picking honors crosshair reach.
     */
    public static StrokePoint hit(ClientMount m, class_243 origin, class_243 dir, double maxT) {
        RayHit hit = rayHit(m, origin, dir, maxT);
        return hit == null ? null : hit.point();
    }

    /** A picked screen cell and the ray distance to it. */
    public record RayHit(StrokePoint point, double distance) {
    }

    public static RayHit rayHit(ClientMount m, class_243 origin, class_243 dir, double maxT) {
        // The inverse carries ray points into model space, so the plane tests use the model
        // constants directly.
        Matrix4f inv = transform(m, -origin.field_1352, -origin.field_1351, -origin.field_1350).invert();
        Vector3f p0 = inv.transformPosition(new Vector3f());
        // The far end is origin + dir * maxT, so a parameter t in [0, 1] along p0 to p1 is a
        // distance of t * maxT.
        Vector3f p1 = inv.transformPosition(new Vector3f(
                (float) (dir.field_1352 * maxT), (float) (dir.field_1351 * maxT), (float) (dir.field_1350 * maxT)));
        if (m.decor()) return decorRayHit(m, p0, p1, maxT);
        float dz = p1.z - p0.z;
        // The epsilon also rejects near-parallel rays, which would divide by almost zero.
        if (dz >= -1.0e-5f) return null; // parallel to or facing away from the screen plane
        float t = (FRONT_Z - p0.z) / dz;
        // Rejects hits behind the origin or beyond reach.
        if (t < 0 || t > 1) return null;
        float x = p0.x + (p1.x - p0.x) * t;
        float y = p0.y + (p1.y - p0.y) * t;
        Bounds bounds = bounds(m);
        if (x < bounds.x0() || x > bounds.x1() || y < bounds.y0() || y > bounds.y1()) return null;
        float u = (x - bounds.x0()) / (bounds.x1() - bounds.x0());
        // v counts down from the top edge, so row 0 is the top of the screen.
        float v = (bounds.y1() - y) / (bounds.y1() - bounds.y0());
        // Rounding maps the edges onto the first and last cells: at width 32, u = 0.5 gives
        // round(15.5) = 16. The clamp absorbs float error at the edges.
        int px = Math.clamp(Math.round(u * (m.size().width() - 1)), 0, m.size().width() - 1);
        int py = Math.clamp(Math.round(v * (m.size().height() - 1)), 0, m.size().height() - 1);
        // t * maxT is a true distance only because dir is a unit vector.
        return new RayHit(new StrokePoint(px, py), t * maxT);
    }

    private static RayHit decorRayHit(ClientMount m, Vector3f p0, Vector3f p1, double maxT) {
        float dy = p1.y - p0.y;
        // Only rays moving toward decreasing Y in model space can hit the flat screen.
        if (dy >= -1.0e-5f) return null;
        DecorBounds bounds = decorBounds(m);
        float t = (bounds.frontY() - p0.y) / dy;
        if (t < 0 || t > 1) return null;
        float x = p0.x + (p1.x - p0.x) * t;
        float z = p0.z + (p1.z - p0.z) * t;
        if (x < bounds.x0() || x > bounds.x1() || z < bounds.z0() || z > bounds.z1()) return null;
        // Decor u runs from x1, so columns are mirrored relative to the easel mapping; v likewise
        // runs from z1.
        float u = (bounds.x1() - x) / (bounds.x1() - bounds.x0());
        float v = (bounds.z1() - z) / (bounds.z1() - bounds.z0());
        int px = Math.clamp(Math.round(u * (m.size().width() - 1)), 0, m.size().width() - 1);
        int py = Math.clamp(Math.round(v * (m.size().height() - 1)), 0, m.size().height() - 1);
        return new RayHit(new StrokePoint(px, py), t * maxT);
    }
}
