package com.daldelin.artists.common;

import java.util.List;
import java.util.Objects;

/** One brush stroke: its nonce, medium, brush shape, radius ({@code 1..32}), colour and
 *  point path. The point count is capped at {@link Protocol#MAX_STROKE_POINTS} so one
 *  oversized packet can't blow up the work of rasterizing it. */
public record Stroke(long nonce, Medium medium, BrushShape shape, int radius, int argb, List<StrokePoint> points) {
    public Stroke {
        Objects.requireNonNull(medium, "medium");
        Objects.requireNonNull(shape, "shape");
        points = List.copyOf(points);
        if (radius < 1 || radius > 32) throw new IllegalArgumentException("radius");
        if (points.isEmpty() || points.size() > Protocol.MAX_STROKE_POINTS) throw new IllegalArgumentException("points");
    }
}
