/*
 * Keeps a client view of a canvas that layers locally predicted strokes, keyed by nonce, on top of
 * the last server-confirmed layers. predict draws into visible; accept applies confirmed strokes
 * to authoritative strictly in revision order; reject, clearPending and rebase drop strokes or
 * change the base. Each call returns a Change telling the caller whether to redraw nothing, one
 * stroke or the whole canvas. visible shares authoritative while nothing is pending, and predict
 * copies it before drawing the first pending stroke.
 */
package com.daldelin.artists.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded predicted strokes reconciled against server-authoritative layers.
 * Extensions of a pending stroke are drawn incrementally; other changes rebuild the visible
 * layers from the authoritative ones plus the remaining pending strokes.
 */
public final class PaintingPrediction {
    /**
     * Limits the number of distinct pending nonces. A new nonce beyond this limit is ignored
     * without drawing, while updates to a nonce that is already pending still go through.
     */
    public static final int MAX_PENDING_STROKES = 128;

    /**
     * changed=false means nothing needs redrawing. fullRebuild asks for the whole visible canvas;
     * otherwise only the points of dirtyStroke need redrawing.
     */
    public record Change(boolean changed, boolean fullRebuild, Stroke dirtyStroke) {
        private static final Change NONE = new Change(false, false, null);
        private static final Change FULL = new Change(true, true, null);

        public static Change none() { return NONE; }
        public static Change full() { return FULL; }
        public static Change stroke(Stroke stroke) { return new Change(true, false, stroke); }
    }

    /** accepted=false means the confirmed revision skipped ahead. */
    public record Acceptance(boolean accepted, Change change) {
        private static final Acceptance REJECTED = new Acceptance(false, Change.none());

        public static Acceptance rejected() { return REJECTED; }
    }

    private PaintingLayers authoritative;
    private PaintingLayers visible;
    /**
     * Revision of the last confirmed stroke applied to authoritative; accept only ever advances it
     * by exactly one.
     */
    private int revision;
    // Insertion order is kept; replacing an existing nonce updates its stroke without moving it.
    private final LinkedHashMap<Long, Stroke> pending = new LinkedHashMap<>();

    public PaintingPrediction(PaintingLayers authoritative, int revision) {
        replace(authoritative, revision);
    }

    public PaintingLayers authoritative() { return authoritative; }
    public PaintingLayers visible() { return visible; }
    public int revision() { return revision; }
    public int pendingCount() { return pending.size(); }
    public boolean hasPending(long nonce) { return pending.containsKey(nonce); }
    public Change replace(PaintingLayers layers, int revision) {
        if (layers == null) throw new IllegalArgumentException("layers");
        authoritative = layers;
        this.revision = revision;
        pending.clear();
        visible = layers;
        return Change.full();
    }

    public Change predict(Stroke stroke) {
        if (!pending.containsKey(stroke.nonce()) && pending.size() >= MAX_PENDING_STROKES)
            return Change.none();

        // put keeps an existing nonce at its original position, so a replaced stroke is still
        // redrawn in its original place during rebuild.
        Stroke previous = pending.put(stroke.nonce(), stroke);
        if (previous == null) {
            // While nothing was pending, visible is the authoritative object itself, so drawing
            // without this copy would write predictions into the confirmed layers.
            if (pending.size() == 1 && visible == authoritative) visible = authoritative.copy();
            Rasterizer.apply(visible, stroke);
            return Change.stroke(stroke);
        }
        // An identical resend of a pending stroke changes nothing.
        if (previous.equals(stroke)) return Change.none();
        // One-point previous strokes, and strokes with a newer one pending over them, are redrawn
        // in full. Example: previous has 3 points and next has 5, so delta holds points 2..4.
        if (sameTool(previous, stroke) && isStrictPointExtension(previous, stroke) && previous.points().size() > 1
                && pending.lastEntry().getKey() == stroke.nonce()) {
            // Only the new points, starting from the last already drawn one, need drawing.
            int from = previous.points().size() - 1;
            Stroke delta = new Stroke(stroke.nonce(), stroke.medium(), stroke.shape(), stroke.radius(), stroke.argb(),
                stroke.points().subList(from, stroke.points().size()));
            Rasterizer.apply(visible, delta);
            return Change.stroke(delta);
        }
        // Any other edit (a different tool, changed earlier points, or a newer stroke pending
        // above) cannot be patched in place, so visible is rebuilt from authoritative plus every
        // pending stroke.
        rebuild();
        return Change.full();
    }

    public Acceptance accept(int acceptedRevision, Stroke confirmed) {
        // A revision at or below the current one is not applied to authoritative again; only a
        // matching prediction, if any, is dropped.
        if (acceptedRevision <= revision) {
            if (pending.remove(confirmed.nonce()) != null) {
                // Stale confirmation: drop the matching prediction.
                rebuild();
                return new Acceptance(true, Change.full());
            }
            return new Acceptance(true, Change.none());
        }
        // A gap, for example revision 5 receiving 7, leaves all state untouched and reports
        // accepted=false.
        if (acceptedRevision != revision + 1) return Acceptance.rejected();

        Map.Entry<Long, Stroke> first = pending.entrySet().stream().findFirst().orElse(null);
        // If the confirmed stroke equals the oldest prediction, visible already shows it at the
        // bottom of the pending stack, so applying it to authoritative needs no redraw.
        boolean exactFirstPrediction = first != null && first.getKey() == confirmed.nonce()
            && first.getValue().equals(confirmed);
        Rasterizer.apply(authoritative, confirmed);
        revision = acceptedRevision;
        pending.remove(confirmed.nonce());

        if (exactFirstPrediction) {
            // With nothing left pending, visible drops its copy and shares authoritative again.
            if (pending.isEmpty()) visible = authoritative;
            return new Acceptance(true, Change.none());
        }
        // visible sharing authoritative means nothing was predicted, so the confirmed stroke
        // already appears and only its area needs redrawing.
        if (pending.isEmpty() && visible == authoritative)
            return new Acceptance(true, Change.stroke(confirmed));
        // The confirmed stroke differs from or lands under the predictions, so visible is rebuilt
        // on the new base.
        rebuild();
        return new Acceptance(true, Change.full());
    }

    public Change reject(long nonce) {
        if (pending.remove(nonce) == null) return Change.none();
        rebuild();
        return Change.full();
    }

    public Change clearPending() {
        if (pending.isEmpty()) return Change.none();
        pending.clear();
        rebuild();
        return Change.full();
    }

    /**
     * Unlike replace, this keeps the pending strokes and redraws them over the new base.
     */
    public Change rebase(PaintingLayers layers, int layerRevision) {
        if (layers == null) throw new IllegalArgumentException("layers");
        authoritative = layers;
        revision = layerRevision;
        rebuild();
        return Change.full();
    }

    private void rebuild() {
        if (pending.isEmpty()) {
            visible = authoritative;
            return;
        }
        visible = authoritative.copy();
        // Strokes are replayed in insertion order, so later strokes cover earlier ones just as
        // they did when predicted.
        for (Stroke stroke : pending.values()) Rasterizer.apply(visible, stroke);
    }

    private static boolean sameTool(Stroke previous, Stroke next) {
        return previous.nonce() == next.nonce() && previous.medium() == next.medium()
            && previous.shape() == next.shape() && previous.radius() == next.radius()
            && previous.argb() == next.argb();
    }

    /**
     * next must be longer and must start with every point of previous; for example, [a,b,c] to
     * [a,b,c,d,e] passes, while equal lengths or a changed earlier point fail.
     */
    private static boolean isStrictPointExtension(Stroke previous, Stroke next) {
        if (next.points().size() <= previous.points().size()) return false;
        for (int i = 0; i < previous.points().size(); i++)
            if (!previous.points().get(i).equals(next.points().get(i))) return false;
        return true;
    }
}
