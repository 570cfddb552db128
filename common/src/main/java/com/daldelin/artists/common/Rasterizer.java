/*
 * Rasterizer writes one stroke into the pixel arrays of a PaintingLayers, changing them in place.
 * apply walks each segment between stroke points and calls stamp at evenly spaced positions, with
 * pressure interpolated along the way. stamp either hands the stamp to blendStamp (BLEND medium)
 * or picks a footprint by shape; stampBasic scans that footprint's bounding box, and texture gates
 * each pixel before applyPixel writes to the pencil, charcoal or paint layer. All grain and
 * scatter come from hash seeded with the stroke's nonce and pixel position, so the same stroke
 * gives the same pixels on every machine. The only state kept between stamps is the per-stroke
 * Carry.
 */
package com.daldelin.artists.common;

import java.util.List;

/** The deterministic stroke rasterizer. Static, so server and client apply a point list the
 *  same way.
 *
 *  <p>The stroke is rasterized as a line (each consecutive point pair stamps the brush shape
 *  along the way), never as the bare points — otherwise a fast drag leaves gaps between the
 *  polled points. Alpha blends source-over. */
public final class Rasterizer {
    private Rasterizer() {}

    /** Blend state carried from stamp to stamp within one stroke: the picked-up colour per
     *  layer, premultiplied, in 0..255 units. */
    private static final class Carry {
        /**
         * Indexed like the pencil, charcoal, paint array in blendStamp; an entry stays null until
         * a stamp first covers pixels of that layer.
         */
        final double[][] color = new double[3][];
    }

    /** Applies {@code stroke} onto {@code layers}, in place. */
    public static void apply(PaintingLayers layers, Stroke stroke) {
        List<StrokePoint> pts = stroke.points();
        // A non-null carry sends every stamp to blendStamp, so only BLEND strokes use it.
        Carry carry = stroke.medium() == Medium.BLEND ? new Carry() : null;
        // A lone point has no direction, so the tangent is taken as (1, 0).
        if (pts.size() == 1) {
            StrokePoint onlyPoint = pts.getFirst();
            stamp(layers, stroke, onlyPoint.x(), onlyPoint.y(), 1, 0, carry, onlyPoint.pressure());
            return;
        }
        // Distance between stamps along a segment; pressure is interpolated per stamp.
        double step = stroke.shape() == BrushShape.POINT
                ? 0.7
                : Math.max(0.7, stroke.radius() * 0.28);
        // Stamp spacing is 0.7 px for POINT, otherwise 0.28 of the radius with a floor of 0.7;
        // radius 10 gives 2.8 px.
        for (int i = 1; i < pts.size(); i++) {
            StrokePoint a = pts.get(i - 1);
            StrokePoint b = pts.get(i);
            double dx = b.x() - a.x();
            double dy = b.y() - a.y();
            double len = Math.sqrt(dx * dx + dy * dy);
            // The loop runs s = 0..steps inclusive, so a segment gets steps + 1 stamps and a
            // shared endpoint is stamped by both segments. With len 10 and step 2.8, steps = 4 and
            // t = 0, .25, .5, .75, 1. A zero-length segment still gets two stamps, with tangent
            // (1, 0).
            int steps = Math.max(1, (int) Math.ceil(len / step));
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                // Linear pressure: from 255 to 55 at t = 0.5 gives 155.
                int pressure = a.pressure() == b.pressure() ? a.pressure()
                        : (int) Math.round(a.pressure() + (b.pressure() - a.pressure()) * t);
                stamp(layers, stroke, (int) Math.round(a.x() + dx * t),
                        (int) Math.round(a.y() + dy * t), len == 0 ? 1 : dx / len,
                        len == 0 ? 0 : dy / len, carry, pressure);
            }
        }
    }

    /** Scales a radius by pressure: full pressure keeps it, lower pressure shrinks it toward
     *  30%, never below 1. */
    public static int pressedRadius(int radius, int pressure) {
        // The multiplier runs from about 0.3 at pressure 1 to 1.0; radius 10 at pressure 128 gives
        // round(10 × 0.651) = 7, and at pressure 1 gives 3.
        if (pressure >= StrokePoint.FULL) return radius;
        return Math.max(1, (int) Math.round(radius * (0.3 + 0.7 * pressure / StrokePoint.FULL)));
    }

    private static void stamp(PaintingLayers layers, Stroke stroke, int cx, int cy,
                              double tangentX, double tangentY, Carry carry, int pressure) {
        // The pressed radius is used by every branch below, the blend path included.
        int radius = pressedRadius(stroke.radius(), pressure);
        if (carry != null) {
            blendStamp(layers, stroke, cx, cy, carry, radius);
            return;
        } else if (stroke.shape() == BrushShape.FAN && stroke.medium() == Medium.PAINT) {
            // The paint fan: five small round stamps spread across the stroke direction.
            double px = -tangentY; double py = tangentX;
            // Each fan stamp has radius r/3 (at least 1), offset along the perpendicular by i ×
            // 0.42 r; radius 10 gives offsets 0, ±4 and ±8 px, each stamp of radius 3.
            int k = Math.max(1, radius / 3);
            for (int i = -2; i <= 2; i++) {
                int ox = (int) Math.round(px * i * radius * 0.42);
                int oy = (int) Math.round(py * i * radius * 0.42);
                stampBasic(layers, stroke, cx + ox, cy + oy, k, BrushShape.ROUND, tangentX, tangentY, pressure);
            }
            return;
        } else if (stroke.shape() == BrushShape.POINT) {
            // Radius 0 limits stampBasic to the centre pixel, where distance2 is 0, so it gets the
            // full paint alpha.
            stampBasic(layers, stroke, cx, cy, 0, BrushShape.ROUND, tangentX, tangentY, pressure);
            return;
        } else if (stroke.shape() == BrushShape.SPATTER) {
            // The spatter: a small core plus up to three flecks scattered around it,
            // placed deterministically from the stroke's nonce.
            stampBasic(layers, stroke, cx, cy, Math.max(0, radius / 4), BrushShape.ROUND, tangentX, tangentY, pressure);
            for (int i = 0; i < 3; i++) {
                // The hash mixes in the nonce, the fleck index and the stamp centre. Its bits are
                // used as fields: the low two bits decide whether to skip, bits 8–17 give the
                // angle in 1024 steps, bits 18–25 give a reach of up to 1.9 radius, biased outward
                // by the 0.7 power, and bits 27–28 give the fleck size.
                int h = hash(stroke.nonce() ^ 5369127L * (i + 1), cx, cy);
                if ((h & 3) == 0) continue; // about a quarter of the flecks are skipped
                double ang = ((h >>> 8) & 0x3FF) / 1024.0 * Math.PI * 2;
                double reach = radius * 1.9 * Math.pow(((h >>> 18) & 0xFF) / 255.0, 0.7);
                // A fleck has radius 1 when those two bits are zero, otherwise it is a single
                // pixel.
                int fr = ((h >>> 27) & 3) == 0 ? 1 : 0;
                stampBasic(layers, stroke, cx + (int) Math.round(Math.cos(ang) * reach),
                        cy + (int) Math.round(Math.sin(ang) * reach), fr, BrushShape.ROUND, tangentX, tangentY, pressure);
            }
            return;
        }

        stampBasic(layers, stroke, cx, cy, radius, stroke.shape(), tangentX, tangentY, pressure);
    }

    private static void stampBasic(PaintingLayers layers, Stroke stroke, int cx, int cy, int radius, BrushShape shape, double tangentX, double tangentY, int pressure) {
        // FLAT is twice as wide as the radius and half as tall, so radius 4 covers 8 by 2; KNIFE
        // below keeps rx = r and narrows ry to r/3.
        int rx = shape == BrushShape.FLAT ? Math.max(1, radius * 2) : radius;
        int ry = shape == BrushShape.FLAT ? Math.max(1, radius / 2) : radius;
        // The filbert: a slightly flattened ellipse (ry = ceil(0.68r), rx = r).
        if (shape == BrushShape.FILBERT)
            ry = Math.max(1, (int) Math.ceil(radius * 0.68));
        // The knife: a thin box.
        if (shape == BrushShape.KNIFE)
            ry = Math.max(1, radius / 3);

        int minX = Math.max(0, cx - rx);
        int maxX = Math.min(layers.width() - 1, cx + rx);
        int minY = Math.max(0, cy - ry);
        int maxY = Math.min(layers.height() - 1, cy + ry);

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Coordinates are normalized to the footprint's half-extents; the max(1, …) guards
                // radius-0 stamps from dividing by zero.
                double nx = (x - cx) / (double) Math.max(1, rx);
                double ny = (y - cy) / (double) Math.max(1, ry);
                // Box shapes pass when both normalized axes are within 1; every other shape uses
                // the ellipse test.
                boolean regionHit = shape == BrushShape.FLAT
                        || shape == BrushShape.SQUARE
                        || shape == BrushShape.KNIFE
                        ? Math.abs(nx) <= 1 && Math.abs(ny) <= 1
                        : nx * nx + ny * ny <= 1;
                if (!regionHit) continue;
                // For SQUARE the distance is the larger squared axis, so the soft rim in
                // applyPixel follows the square's outline rather than its inscribed circle.
                double distance2 = shape == BrushShape.SQUARE ? Math.max(nx * nx, ny * ny) : nx * nx + ny * ny;
                if (texture(stroke, shape, x, y, cx, cy, tangentX, tangentY)) applyPixel(layers, stroke,
                        x, y, distance2, pressure);
            }
        }
    }

    private static boolean texture(Stroke stroke, BrushShape shape, int x, int y, int cx, int cy,
                                   double tangentX, double tangentY) {
        // Texture gating applies to paint only; pencil and charcoal get their grain inside
        // applyPixel.
        if (stroke.medium() != Medium.PAINT) return true;
        return switch (shape) {
            // band is the rounded signed offset across the stroke direction. One band in four is
            // dropped entirely, which leaves streaks running along the stroke, and one pixel in
            // eight is dropped inside the kept bands.
            case DRY -> { int band = (int) Math.round(-(x - cx) * tangentY + (y - cy) * tangentX) + 64;
                if ((hash(stroke.nonce() ^ 0xD5D5D5D5L, band, 7) & 3) == 0) yield false;
                yield (hash(stroke.nonce(), x, y) & 7) != 0; }
            // The hash is taken on 2×2 cells and a cell is kept when its byte is below 150, about
            // 59% coverage in coarse blobs.
            case SPONGE -> (hash(stroke.nonce() ^ 0x5F0F0F0FL, x >> 1, y >> 1) & 255) < 150;
            // The knife drops one pixel in 32.
            case KNIFE -> (hash(stroke.nonce() ^ 0x6B6B6B6BL, x, y) & 31) != 0;
            default -> true;
        };
    }

    private static int pressedAlpha(int alpha, int pressure) {
        if (pressure >= StrokePoint.FULL) return alpha;
        // Integer arithmetic: pressure 128 gives 90 + 82 = 172, so alpha 108 becomes 108 × 172 /
        // 255 = 72.
        return alpha * (90 + 165 * pressure / StrokePoint.FULL) / 255;
    }

    /** Draws one pixel onto the layer of the stroke's medium. */
    private static void applyPixel(PaintingLayers layers, Stroke stroke, int x, int y, double distance2, int pressure) {
        int index = y * layers.width() + x;
        // The eraser lowers only the pencil alpha and keeps its RGB: it subtracts 220 in the core
        // (distance2 < 0.55) and 120 at the rim, floored at 0, so alpha 200 at the rim becomes 80.
        if (stroke.medium() == Medium.PENCIL_ERASER) {
            int old = layers.pencil()[index];
            int alpha = old >>> 24;
            int strength = distance2 < 0.55 ? 220 : 120;
            int next = Math.max(0, alpha - strength);
            layers.pencil()[index] = (next << 24) | (old & 0x00FF_FFFF);
            return;
        }
        int color = stroke.argb();
        if (stroke.medium() == Medium.PENCIL) {
            int grain = hash(stroke.nonce(), x, y) & 31;
            // Grain 0..31 gives a base alpha of 77..108, plus 24 in the core, before the pressure
            // scaling.
            int alpha = pressedAlpha(Math.max(18, Math.min(150, 108 - grain + (distance2 < 0.4 ? 24 : 0))), pressure);
            color = (alpha << 24) | (color & 0x00FF_FFFF);
            layers.pencil()[index] = over(layers.pencil()[index], color);
            return;
        }
        if (stroke.medium() == Medium.CHARCOAL) {
            int grain = hash(stroke.nonce() ^ 0x6A09E667F3BCC909L, x, y) & 63;
            // Rim pixels with low grain are skipped, which breaks up the charcoal edge; kept
            // pixels get alpha 113..176 before pressure.
            if (grain < 10 && distance2 > 0.35) return;
            int alpha = pressedAlpha(Math.max(35, Math.min(205, 176 - grain)), pressure);
            color = (alpha << 24) | (color & 0x00FF_FFFF);
            layers.charcoal()[index] = over(layers.charcoal()[index], color);
            return;
        }
        // Paint: source-over with an edge alpha that depends on the brush shape.
        int alpha = color >>> 24;
        if (alpha == 0) alpha = 255; // a zero alpha counts as fully opaque
        // GLAZE uses a fixed alpha of 72 (46 at the rim) whatever the colour's alpha; the default
        // shapes fade only the outer rim to 72%, so alpha 255 becomes 184 there.
        int extent = switch (stroke.shape()) {
            case GLAZE  -> distance2 > 0.6 ? 46 : 72;
            case SPONGE -> (int) Math.round(alpha * 0.8);
            case DRY    -> (int) Math.round(alpha * (distance2 > 0.6 ? 0.6 : 0.85));
            case KNIFE, POINT, SPATTER -> alpha;
            default     -> distance2 > 0.78 ? (int) Math.round(alpha * 0.72) : alpha;
        };
        color = (extent << 24) | (color & 0x00FF_FFFF);
        layers.paint()[index] = over(layers.paint()[index], color);
    }

    /** Blend: pulls each layer under the stamp toward the colour carried from earlier stamps,
     *  then moves the carry halfway toward the average colour under the stamp. */
    private static void blendStamp(PaintingLayers layers, Stroke stroke, int cx, int cy, Carry carry, int radius) {
        // Blending always uses a circular footprint of at least radius 1, whatever the brush
        // shape.
        int r = Math.max(1, radius);
        int minX = Math.max(0, cx - r), maxX = Math.min(layers.width() - 1, cx + r);
        int minY = Math.max(0, cy - r), maxY = Math.min(layers.height() - 1, cy + r);
        // Each layer is blended separately with its own carried colour.
        int[][] all = { layers.pencil(), layers.charcoal(), layers.paint() };
        for (int layerIndex = 0; layerIndex < all.length; layerIndex++) {
            int[] layer = all[layerIndex];
            double[] sum = new double[4];
            int n = 0;
            for (int y = minY; y <= maxY; y++)
                for (int x = minX; x <= maxX; x++) {
                    double nx = (x - cx) / (double) r, ny = (y - cy) / (double) r;
                    if (nx * nx + ny * ny > 1) continue;
                    double[] p = premul(layer[y * layers.width() + x]);
                    for (int i = 0; i < 4; i++) sum[i] += p[i];
                    n++;
                }
            // A stamp that lies wholly off the canvas leaves this layer's carry unchanged.
            if (n == 0) continue;
            double[] avg = new double[4];
            for (int i = 0; i < 4; i++) avg[i] = sum[i] / n;
            // On the first stamp the carry is this stamp's own average; a carried alpha of 0.5 or
            // less (in 0..255 units) does no smearing.
            double[] brought = carry.color[layerIndex] == null ? avg : carry.color[layerIndex];
            if (brought[0] > 0.5)
                for (int y = minY; y <= maxY; y++)
                    for (int x = minX; x <= maxX; x++) {
                        double nx = (x - cx) / (double) r, ny = (y - cy) / (double) r;
                        double d2 = nx * nx + ny * ny;
                        if (d2 > 1) continue;
                        int i = y * layers.width() + x;
                        // The pull strength falls from 0.42 at the centre to 0.168 at the edge.
                        double k = 0.42 * (1 - d2 * 0.6);
                        double[] p = premul(layer[i]);
                        for (int c = 0; c < 4; c++) p[c] += (brought[c] - p[c]) * k;
                        layer[i] = unpremul(p);
                    }
            double[] next = new double[4];
            // The carry moves halfway toward this stamp's average: a carried alpha of 200 over an
            // average of 100 becomes 150.
            for (int i = 0; i < 4; i++) next[i] = brought[i] + (avg[i] - brought[i]) * 0.5;
            carry.color[layerIndex] = next;
        }
    }

    /**
     * Returns alpha followed by RGB premultiplied by alpha, all in 0..255 units; unpremul reverses
     * this and returns 0 when the alpha rounds to 0.
     */
    private static double[] premul(int o) {
        double a = o >>> 24;
        return new double[] { a, ((o >>> 16) & 0xFF) * a / 255.0, ((o >>> 8) & 0xFF) * a / 255.0, (o & 0xFF) * a / 255.0 };
    }

    private static int unpremul(double[] p) {
        int a = (int) Math.round(Math.clamp(p[0], 0, 255));
        if (a == 0) return 0;
        int r = (int) Math.round(Math.clamp(255 * p[1] / p[0], 0, 255));
        int g = (int) Math.round(Math.clamp(255 * p[2] / p[0], 0, 255));
        int b = (int) Math.round(Math.clamp(255 * p[3] / p[0], 0, 255));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int hash(long seed, int x, int y) {
        // A SplitMix64-style finalizer over the seed and coordinates; callers use the low 32 bits
        // as a bit field.
        long z = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL;
        z ^= z >>> 30; z *= 0xBF58476D1CE4E5B9L; z ^= z >>> 27; z *= 0x94D049BB133111EBL; z ^= z >>> 31;
        return (int) z;
    }

    /** Source-over blend of {@code src} onto {@code dst}, both 0xAARRGGBB. */
    public static int over(int dst, int src) {
        int sa = src >>> 24;
        if (sa == 0) return dst;
        if (sa == 255) return src;
        int da = dst >>> 24;
        // Integer source-over with rounding: opaque white under red at alpha 128 gives da255 =
        // 127, outA = 255, r = 255 and g = b = 127, which is 0xFFFF7F7F.
        int outA = sa + (da * (255 - sa) + 127) / 255;
        if (outA == 0) return 0;
        int sr = (src >>> 16) & 0xFF, sg = (src >>> 8) & 0xFF, sb = src & 0xFF;
        int dr = (dst >>> 16) & 0xFF, dg = (dst >>> 8) & 0xFF, db = dst & 0xFF;
        int da255 = (da * (255 - sa) + 127) / 255;
        int r = (sr * sa + dr * da255 + outA / 2) / outA;
        int g = (sg * sa + dg * da255 + outA / 2) / outA;
        int b = (sb * sa + db * da255 + outA / 2) / outA;
        return (outA << 24) | (r << 16) | (g << 8) | b;
    }
}
