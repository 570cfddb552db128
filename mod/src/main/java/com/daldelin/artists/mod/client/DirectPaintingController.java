/*
 * Turns aiming and tablet-pen input into strokes on mounted canvases and into palette actions. A
 * single static instance serves both the per-frame sampler and the use-key hooks. Each frame,
 * sampleFrame casts one aim ray and checks palettes before canvases. It then sets the hover and
 * brush-preview state and, while the pen is held, adds samples to a pending batch that is
 * predicted locally under a nonce. Points may be collected speculatively while an open request is
 * unanswered; open() then keeps and later sends that batch, or drops it on read-only access.
 * tick() flushes dirty batches, closes sessions on distance or sneak-use, and times out stale
 * speculation.
 */
package com.daldelin.artists.mod.client;

import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.StrokePoint;
import com.daldelin.artists.mod.chalk.ChalkInput;
import com.daldelin.artists.mod.net.ArtistsNetworkClient;
import com.daldelin.artists.mod.render.CanvasGeometry;
import com.daldelin.artists.mod.render.PaletteGeometry;
import com.daldelin.artists.mod.tablet.Tablet;
import com.daldelin.furniture.api.client.FurnitureClientApi;
import com.daldelin.furniture.client.ClientPiece;
import com.daldelin.furniture.client.FurnitureTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirectPaintingController {
    /**
     * Nearest canvas hit along the aim; distance picks the closest of several mounts.
     */
    private record Target(ClientMount mount, StrokePoint point, double distance) {}
    /**
     * Nearest palette hit; target is the slot code from PaletteGeometry, compared by distance like
     * Target.
     */
    private record PaletteTarget(ClientMount mount, int target, double distance) {}
    public record PaletteHover(ClientMount mount, int target) {}
    /**
     * Reach is already cut at the first block hit, so canvases and palettes share the same
     * visibility cap.
     */
    private record Aim(class_243 origin, class_243 direction, double reach) {}
    /**
     * Cursor state for rendering: the tangent is a unit vector from recent motion, and pressure is
     * the tablet pressure or StrokePoint.FULL when the pen is not held.
     */
    public record BrushPreview(ClientMount mount, StrokePoint point,
            ClientToolRegistry.ToolPreview tool, double tangentX, double tangentY, int pressure) {}

    /**
     * Maximum aim distance before the block-hit cut.
     */
    private static final double REACH = 7.0;
    /**
     * tick() cancels a speculative batch older than this when no session is active.
     */
    private static final long SPECULATIVE_TIMEOUT_MS = 2_000L;
    /** How long the aim may miss the canvas before a held stroke is ended. */
    private static final long TARGET_MISS_GRACE_NANOS = 75_000_000L;
    /**
     * True only when the JVM system property is set to true; it gates the info-level trace logs.
     */
    private static final boolean TRACE = Boolean.getBoolean("votiveartists.autotest");
    private static final Logger LOG = LoggerFactory.getLogger("DaldelinArtists/Use");
    /**
     * Last constructed controller; the static hooks act on it, and a new construction replaces it.
     */
    private static DirectPaintingController instance;

    private final ArtistsWorld world;
    private final ArtistsNetworkClient network;
    /**
     * Points of the current batch in input order, capped at Protocol.MAX_STROKE_POINTS before a
     * split.
     */
    private final List<StrokePoint> pending = new ArrayList<>();
    /**
     * Paintings last opened read-only; speculation skips them until an editable open, a removal or
     * a reset.
     */
    private final Set<UUID> knownReadOnly = new HashSet<>();
    /**
     * Painting whose session the server opened; null when no session is active.
     */
    private UUID active;
    /**
     * Painting with an open request sent but not yet answered.
     */
    private UUID requested;
    /**
     * Painting the pending points belong to, which may differ from active while speculating.
     */
    private UUID predictionCanvas;
    private boolean editable;
    /**
     * True when points were added since the last send; finishBatch treats a clean batch as sent
     * without sending it.
     */
    private boolean dirty;
    private boolean wasHeld;
    private boolean wasFrameHeld;
    private boolean wasCloseHeld;
    /**
     * Blocks repeated palette actions until tick sees the use key released, or until a pen barrel
     * click clears it.
     */
    private boolean paletteUseLatched;
    /**
     * Set when a speculative stroke ended before its session opened; addSample then refuses
     * points, and open() sends the batch.
     */
    private boolean speculativeEnded;
    /**
     * Zero means no batch; otherwise it is the id under which pending points are predicted and
     * sent.
     */
    private long batchNonce;
    private long batchCreatedAt;
    private long nextOpenRequestAt;
    private long lastCanvasHitAtNanos;
    /**
     * Seeded from the nano clock and pre-incremented for each new batch.
     */
    private long nonceSequence = System.nanoTime();
    private BrushPreview preview;
    private PaletteHover paletteHover;
    private UUID lastPreviewCanvas;
    private StrokePoint lastPreviewPoint;
    /**
     * Defaults to the unit vector (1, 0) when there is no earlier preview point.
     */
    private double previewTangentX = 1.0;
    private double previewTangentY;

    public DirectPaintingController(ArtistsWorld world, ArtistsNetworkClient network) {
        this.world = world;
        this.network = network;
        // The static hooks act on this controller from now on.
        instance = this;
    }

    public static boolean consumeUse() {
        DirectPaintingController value = instance;
        // True means the use was claimed here; with no controller nothing is claimed.
        return value != null && value.handleUse();
    }

    static DirectPaintingController instance() {
        return instance;
    }

    /** The current controller, or null before one has been created. @return the controller or null */
    public static DirectPaintingController current() {
        return instance;
    }

    public BrushPreview preview() {
        return preview;
    }

    public PaletteHover paletteHover() {
        return paletteHover;
    }

    public boolean paletteSupported() {
        return network.paletteSupported();
    }

    public ClientToolRegistry.ToolPreview previewTool(class_1799 stack) {
        return network.previewTool(stack);
    }

    /**
     * Applies the server's answer to an open: switches the session, records access, then sends,
     * keeps or drops the speculative batch.
     */
    public void open(UUID paintingId, boolean canEdit) {
        if (requested != null && !requested.equals(paintingId)) {
            // Another painting was requested; opens for any other painting are ignored.
            return;
        }
        // Switching paintings flushes the old session first; finishBatch only sends when the batch
        // belongs to active.
        if (active != null && !active.equals(paintingId)) finishBatch(false);
        active = paintingId;
        requested = null;
        editable = canEdit;
        rememberAccess(paintingId, canEdit);
        if (predictionCanvas != null && !predictionCanvas.equals(paintingId)) cancelBatch();
        // A read-only answer discards speculative points. A stroke that already ended while the
        // open was pending is sent now; after the check above, predictionCanvas is either this
        // painting or cleared.
        if (!canEdit) cancelBatch();
        else if (speculativeEnded) finishBatch(false);
        if (!canEdit) message("Картина доступна только для просмотра", true);
    }

    /**
     * Runs every frame in this priority: palette hover, palette-use item over a board, brush
     * preview, then sampling while the pen is held. Each early exit ends the stroke or resets
     * motion, so stale tangents do not carry over.
     */
    public void sampleFrame(class_310 client, float tickDelta) {
        preview = null;
        paletteHover = null;
        boolean frameHeld = Tablet.held(client);
        // Release edge of the pen: the stroke ends once, on the first frame without the hold.
        if (!frameHeld && wasFrameHeld) endInputStroke();
        wasFrameHeld = frameHeld;
        if (!canPoint(client)) {
            // While pointing is blocked, a held pen still counts as a miss, so the grace timer can
            // end the stroke.
            if (frameHeld) handleTargetMiss(System.nanoTime());
            clearPreviewMotion();
            return;
        }

        Aim aim = aim(client, tickDelta);
        PaletteTarget palette = paletteTarget(aim);
        if (network.paletteSupported() && palette != null) {
            paletteHover = new PaletteHover(palette.mount(), palette.target());
            endInputStroke();
            clearPreviewMotion();
            return;
        }
        // Holding a palette-use item while aiming at a non-decor canvas maps to the board target.
        Target paletteFallback = network.paletteSupported() && network.isPaletteUse(client.field_1724.method_6047())
                ? target(aim) : null;
        if (paletteFallback != null && !paletteFallback.mount().decor()) {
            paletteHover = new PaletteHover(paletteFallback.mount(), PaletteState.TARGET_BOARD);
            endInputStroke();
            clearPreviewMotion();
            return;
        }
        if (!canUse(client)) {
            endInputStroke();
            clearPreviewMotion();
            return;
        }

        Target target = target(aim);
        if (target == null) {
            if (frameHeld) handleTargetMiss(System.nanoTime());
            clearPreviewMotion();
            return;
        }
        lastCanvasHitAtNanos = System.nanoTime();
        // Swaps in the live tablet pressure; pressed() returns the same point when the pressures
        // already match.
        target = new Target(target.mount(), pressed(client, target.point()), target.distance());
        UUID paintingId = target.mount().paintingId();
        ClientToolRegistry.ToolPreview tool = network.previewTool(client.field_1724.method_6047());
        boolean drawable = tool != null && tool.usable();
        // Only the active painting in a read-only session is excluded; other paintings depend on
        // the speculation rules alone.
        boolean mayEditTarget = canSpeculateOn(target.mount())
                && (active == null || !active.equals(paintingId) || editable);
        if (tool != null && mayEditTarget) {
            updatePreviewMotion(paintingId, target.point());
            // The cursor preview shows on every editable mount.
            preview = new BrushPreview(target.mount(), target.point(), tool,
                    previewTangentX, previewTangentY, frameHeld ? Tablet.pressure(client) : StrokePoint.FULL);
        } else {
            clearPreviewMotion();
        }

        // Samples are only taken while the pen is held.
        if (!frameHeld) return;
        // Holding the pen over another painting closes the old session and tells the server.
        if (active != null && !active.equals(paintingId)) close(true);

        if (active == null) {
            // The open request is throttled; points are collected speculatively only while it is
            // in flight and the mount allows speculation.
            boolean openInFlight = requestOpen(paintingId);
            if (openInFlight && canSpeculateOn(target.mount()) && drawable) addSample(paintingId, target.point());
            return;
        }
        // Only an editable session on the same painting with a usable tool extends the stroke;
        // anything else ends it.
        if (editable && active.equals(paintingId) && drawable) addSample(active, target.point());
        else endInputStroke();
    }

    public void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Releasing use clears the latch, so one press gives at most one palette action.
        if (!client.field_1690.field_1904.method_1434()) paletteUseLatched = false;
        // Sneak+use while pointing at a palette is a palette action and does not close the session.
        boolean pointingAtPalette = network.paletteSupported() && paletteTarget(aim(client, 1.0F)) != null;
        boolean closeHeld = client.field_1724.method_5715()
                && client.field_1690.field_1904.method_1434()
                && !pointingAtPalette;
        // Edge-triggered: the close fires on the first tick of sneak+use, and wasCloseHeld
        // suppresses repeats.
        if (closeHeld && !wasCloseHeld && closeFromSneakingUse(true, true)) {
            wasCloseHeld = true;
            return;
        }
        // Stays true only while the close keys stay held.
        wasCloseHeld = closeHeld && wasCloseHeld;
        ClientMount activeMount = active == null ? null : world.mount(active);
        // The session closes when its mount is gone, or when the squared distance to the anchor
        // (x+0.5, y+1, z+0.5) exceeds 64.0.
        if (active != null && (activeMount == null
                || client.field_1724.method_5649(
                        activeMount.x() + 0.5, activeMount.y() + 1, activeMount.z() + 0.5) > 64.0)) {
            // 64.0 is 8 squared, so standing 9 blocks from the anchor (81) closes the session here
            // and notifies the server.
            close(true);
            return;
        }
        boolean held = canUse(client) && Tablet.held(client);
        // An editable dirty session is flushed every tick; passing held keeps the last point as
        // the start of the next batch, so the stroke stays joined.
        if (active != null && editable && dirty) finishBatch(held);
        else if (!held && wasHeld && active != null) endInputStroke();
        // Example: speculation created 2001 ms ago with no session is cancelled; at 2000 ms it
        // survives.
        if (active == null && batchNonce != 0
                && System.currentTimeMillis() - batchCreatedAt > SPECULATIVE_TIMEOUT_MS) cancelBatch();
        wasHeld = held;
    }

    public void status(String text) {
        // Any status during session-less speculation drops that speculation; terminal phrases also
        // end the local session.
        if (active == null && batchNonce != 0) cancelBatch();
        if (isTerminalSessionMessage(text)) endLocalSession();
        message(text, false);
    }

    public void rejected(UUID paintingId, String text) {
        // A rejection ends the session only when it names the painting that is active, requested
        // or being predicted here.
        if (isTerminalSessionMessage(text) && (paintingId.equals(active) || paintingId.equals(requested)
                || paintingId.equals(predictionCanvas))) endLocalSession();
        if (!text.isBlank()) message(text, false);
    }

    public void removed(UUID paintingId) {
        knownReadOnly.remove(paintingId);
        // Cancelling first leaves close() with no batch to send for a canvas that is gone.
        if (paintingId.equals(predictionCanvas)) cancelBatch();
        if (paintingId.equals(active)) close(false);
    }

    /**
     * Drops every piece of state without sending a close or cancelling predictions over the
     * network.
     */
    public void reset() {
        pending.clear();
        knownReadOnly.clear();
        active = null;
        requested = null;
        predictionCanvas = null;
        editable = false;
        dirty = false;
        wasHeld = false;
        wasFrameHeld = false;
        wasCloseHeld = false;
        paletteUseLatched = false;
        speculativeEnded = false;
        batchNonce = 0;
        batchCreatedAt = 0;
        nextOpenRequestAt = 0;
        lastCanvasHitAtNanos = 0;
        preview = null;
        paletteHover = null;
        clearPreviewMotion();
    }

    /**
     * Decides whether the use key is claimed; false lets the use pass on elsewhere.
     */
    private boolean handleUse() {
        class_310 client = class_310.method_1551();
        if (TRACE) LOG.info("[trace] handleUse screen={} player={}", client.field_1755, client.field_1724 != null);
        if (!canPoint(client)) return false;
        // One ray drives both preview and use.
        Aim aim = aim(client, 1.0F);
        PaletteTarget palette = network.paletteSupported() ? paletteTarget(aim) : null;
        if (TRACE) LOG.info("[trace] use: palette={} supported={} latched={}",
                palette == null ? "miss" : palette.target(), network.paletteSupported(), paletteUseLatched);
        if (palette != null) {
            usePalette(palette.mount(), palette.target());
            return true;
        }
        // A sneaking use closes the active session, or else hands the targeted mount to furniture targeting.
        if (consumeSneakingUse(client.field_1724.method_5715(), true)) return true;
        // Sneaking over a canvas with no session to close marks the mount as the furniture target
        // and leaves the use unclaimed.
        if (client.field_1724.method_5715()) {
            Target held = target(aim);
            if (held != null) {
                FurnitureTarget.set(held.mount().pos(),
                        ClientPiece.subKeyOf(held.mount().rotation(), held.mount().offset()));
                return false;
            }
        }
        // canUse is false while sneaking, so no canvas is taken from here on in that case.
        Target canvas = canUse(client) ? target(aim) : null;
        if (canvas != null && !canvas.mount().decor() && network.isPaletteUse(client.field_1724.method_6047())) {
            usePalette(canvas.mount(), PaletteState.TARGET_BOARD);
            return true;
        }
        // Without a canvas target, the chalk may still claim the use.
        boolean chalk = canvas == null && ChalkInput.claimUse();
        // Pen mode starts only with a chalk claim, or over a speculation-eligible canvas while
        // holding a tool that has a preview.
        if (Tablet.wantsPen() && (chalk || (canvas != null && canSpeculateOn(canvas.mount())
                && network.previewTool(client.field_1724.method_6047()) != null))) {
            Tablet.enter(client);
            return true;
        }
        // Otherwise the use is still claimed whenever a canvas was hit or chalk took it.
        return canvas != null || chalk;
    }

    /** Pen barrel click: triggers palette actions, also while the pen is active over a screen. */
    public static void penPressed() {
        DirectPaintingController value = instance;
        class_310 client = class_310.method_1551();
        if (value == null || !canPoint(client)) return;
        Aim aim = value.aim(client, 1.0F);
        PaletteTarget palette = value.network.paletteSupported() ? value.paletteTarget(aim) : null;
        if (palette != null) {
            // Clearing the latch first lets each barrel click act even while the use key is held.
            value.paletteUseLatched = false;
            value.usePalette(palette.mount(), palette.target());
            return;
        }
        Target canvas = canUse(client) ? value.target(aim) : null;
        if (canvas != null && !canvas.mount().decor() && value.network.paletteSupported()
                && value.network.isPaletteUse(client.field_1724.method_6047())) {
            value.paletteUseLatched = false;
            value.usePalette(canvas.mount(), PaletteState.TARGET_BOARD);
        }
    }

    private void usePalette(ClientMount mount, int target) {
        if (paletteUseLatched) {
            return;
        }
        // Latched until the use key is released.
        paletteUseLatched = true;
        // The send result only feeds the trace log; the latch is set either way.
        boolean sent = network.sendPaletteAction(mount.paintingId(), target);
        if (TRACE) LOG.info("[trace] palette action target={} sent={}", target, sent);
    }

    private static boolean canUse(class_310 client) {
        // Pointing is possible and the player is not sneaking.
        return canPoint(client) && !client.field_1724.method_5715();
    }

    private static boolean canPoint(class_310 client) {
        // An open screen blocks direct pointing unless the pen is active.
        return client.field_1724 != null
                && client.field_1687 != null
                && (client.field_1755 == null || Tablet.penActive(client));
    }

    /**
     * Scans every mount, keeps the nearest exact ray hit, then drops it if furniture blocks it. On
     * equal distance the first mount found wins.
     */
    private Target target(Aim aim) {
        Target nearest = null;
        for (ClientMount mount : world.mounts()) {
            if (!coarselyNear(mount, aim)) continue;
            CanvasGeometry.RayHit hit = CanvasGeometry.rayHit(
                    mount, aim.origin(), aim.direction(), aim.reach());
            if (hit != null && (nearest == null || hit.distance() < nearest.distance())) {
                nearest = new Target(mount, hit.point(), hit.distance());
            }
        }
        return nearest != null && furnitureVisible(aim, nearest.mount(), nearest.distance()) ? nearest : null;
    }

    /**
     * Same nearest-hit scan as target(), using palette geometry instead of canvas geometry.
     */
    private PaletteTarget paletteTarget(Aim aim) {
        PaletteTarget nearest = null;
        for (ClientMount mount : world.mounts()) {
            if (!coarselyNear(mount, aim)) continue;
            PaletteGeometry.RayHit hit = PaletteGeometry.rayHit(
                    mount, aim.origin(), aim.direction(), aim.reach());
            if (hit != null && (nearest == null || hit.distance() < nearest.distance())) {
                nearest = new PaletteTarget(mount, hit.target(), hit.distance());
            }
        }
        return nearest != null && furnitureVisible(aim, nearest.mount(), nearest.distance()) ? nearest : null;
    }

    private static boolean furnitureVisible(Aim aim, ClientMount mount, double targetDistance) {
        // Distances near zero count as visible without a furniture query.
        if (targetDistance <= 0.0001) return true;
        // Example: rotation 13 and offset 3 give ((13>>2)&7)<<8 | 3 = 768 | 3 = 771.
        int subKey = ((mount.rotation() >> 2) & 0x7) << 8 | (mount.offset() & 0xFF);
        FurnitureClientApi.FurnitureRayHit blocker = FurnitureClientApi.nearestFurnitureHit(
                aim.origin(), aim.direction(), targetDistance, mount.pos(), subKey);
        // The 0.001 slack keeps furniture at the same distance as the target from blocking it.
        return blocker == null || blocker.distance() + 0.001 >= targetDistance;
    }

    /**
     * Returns whether an open is pending for this painting. Example: after a send at t=1000 ms,
     * calls up to 1749 return true without resending, and at 1750 it sends again.
     */
    private boolean requestOpen(UUID paintingId) {
        long now = System.currentTimeMillis();
        if (paintingId.equals(requested) && now < nextOpenRequestAt) return true;
        if (predictionCanvas != null && !predictionCanvas.equals(paintingId)) cancelBatch();
        if (network.sendOpenCanvas(paintingId)) {
            requested = paintingId;
            nextOpenRequestAt = now + 750L;
            return true;
        }
        // A failed send drops speculative points, since no session can take them.
        cancelBatch();
        return false;
    }

    private void addSample(UUID paintingId, StrokePoint point) {
        if (predictionCanvas != null && !predictionCanvas.equals(paintingId)) cancelBatch();
        // After a speculative stroke has ended, new points are refused until open() sends or drops
        // the batch.
        if (speculativeEnded && batchNonce != 0) return;
        predictionCanvas = paintingId;
        // Skip samples that repeat the last point with nearly the same pressure.
        if (!pending.isEmpty() && pending.getLast().x() == point.x()
                && pending.getLast().y() == point.y()
                && Math.abs(pending.getLast().pressure() - point.pressure()) < 12) return;
        // At the cap, a batch on the active session is sent and restarted from its last point; a
        // speculative batch drops extra points instead.
        if (pending.size() >= Protocol.MAX_STROKE_POINTS) {
            if (active == null || !active.equals(predictionCanvas)) return;
            finishBatch(true);
        }
        if (batchNonce == 0) {
            batchNonce = ++nonceSequence;
            batchCreatedAt = System.currentTimeMillis();
        }
        pending.add(point);
        dirty = true;
        // The whole pending list is predicted again on each sample, as an immutable copy.
        network.predictStroke(paintingId, batchNonce, List.copyOf(pending));
    }

    /**
     * Moves shorter than 0.5 keep the previous direction. Example: from (0,0) to (3,4) gives
     * length 5 and tangent (0.6, 0.8).
     */
    private void updatePreviewMotion(UUID paintingId, StrokePoint point) {
        if (paintingId.equals(lastPreviewCanvas) && lastPreviewPoint != null) {
            double dx = point.x() - lastPreviewPoint.x();
            double dy = point.y() - lastPreviewPoint.y();
            double length = Math.hypot(dx, dy);
            if (length >= 0.5) {
                previewTangentX = dx / length;
                previewTangentY = dy / length;
            }
        } else {
            previewTangentX = 1.0;
            previewTangentY = 0.0;
        }
        lastPreviewCanvas = paintingId;
        lastPreviewPoint = point;
    }

    private void clearPreviewMotion() {
        lastPreviewCanvas = null;
        lastPreviewPoint = null;
        previewTangentX = 1.0;
        previewTangentY = 0.0;
    }

    /**
     * Sends the active session's batch. With continueStroke and a successful send, the last point
     * starts the next batch so segments connect. A failed send cancels the prediction and ends the
     * session locally.
     */
    private void finishBatch(boolean continueStroke) {
        if (batchNonce == 0 || pending.isEmpty()) return;
        // Speculative batches for another canvas are not sent here; they wait for open().
        if (active == null || !active.equals(predictionCanvas)) return;
        long finishedNonce = batchNonce;
        boolean sent = !dirty || network.sendStroke(active, finishedNonce, List.copyOf(pending));
        if (!sent) network.cancelPrediction(active, finishedNonce);
        StrokePoint last = pending.getLast();
        pending.clear();
        batchNonce = 0;
        batchCreatedAt = 0;
        dirty = false;
        speculativeEnded = false;
        if (continueStroke && sent) {
            pending.add(last);
            predictionCanvas = active;
        } else {
            predictionCanvas = null;
            lastCanvasHitAtNanos = 0;
        }
        if (!sent) endLocalSession();
    }

    /**
     * Drops the batch, and asks the network to drop its local prediction when a nonce was issued.
     */
    private void cancelBatch() {
        if (predictionCanvas != null && batchNonce != 0) {
            network.cancelPrediction(predictionCanvas, batchNonce);
        }
        pending.clear();
        predictionCanvas = null;
        batchNonce = 0;
        batchCreatedAt = 0;
        dirty = false;
        speculativeEnded = false;
    }

    /**
     * With no batch, this only clears leftovers. Otherwise the batch is sent if it belongs to the
     * active session; if not, it is marked ended so open() can send it later.
     */
    private void endInputStroke() {
        if (batchNonce == 0) {
            pending.clear();
            predictionCanvas = null;
            batchCreatedAt = 0;
            dirty = false;
            speculativeEnded = false;
            lastCanvasHitAtNanos = 0;
            return;
        }
        if (active != null && active.equals(predictionCanvas)) finishBatch(false);
        else speculativeEnded = true;
    }

    private void close(boolean notifyServer) {
        // The final batch is sent before the close message so it arrives inside the session;
        // cancelBatch then clears anything that could not be sent.
        finishBatch(false);
        if (notifyServer) network.sendClose();
        cancelBatch();
        active = null;
        requested = null;
        editable = false;
        wasHeld = false;
        wasFrameHeld = false;
        paletteUseLatched = false;
        speculativeEnded = false;
        nextOpenRequestAt = 0;
        lastCanvasHitAtNanos = 0;
    }

    /** Ends the input stroke once the canvas has been missed for longer than the grace period since
     * the last hit; without a recorded hit nothing is ended. @param nowNanos frame clock */
    void handleTargetMiss(long nowNanos) {
        // Nothing ends without points or a recorded hit. Example: a hit at 100 ms and a miss at
        // 160 ms keep the stroke, while a miss at 175 ms ends it.
        if ((batchNonce == 0 && pending.isEmpty()) || lastCanvasHitAtNanos == 0) return;
        if (nowNanos - lastCanvasHitAtNanos >= TARGET_MISS_GRACE_NANOS) {
            endInputStroke();
            lastCanvasHitAtNanos = 0;
        }
    }

    /** Only mutable, unbaked, non-decor mounts may start or extend an optimistic session.
     * @param mount hit mount or null @return eligible */
    static boolean canPredictOn(ClientMount mount) {
        return mount != null && !mount.baked() && !mount.decor();
    }

    /** Speculation requires both a mutable mount and no known read-only denial.
     * @param mount hit mount or null @return eligible */
    boolean canSpeculateOn(ClientMount mount) {
        return canPredictOn(mount) && !knownReadOnly.contains(mount.paintingId());
    }

    /** Records the access bit from an open; a previously denied canvas may become editable.
     * @param paintingId canvas id @param canEdit current access */
    void rememberAccess(UUID paintingId, boolean canEdit) {
        if (canEdit) knownReadOnly.remove(paintingId);
        else knownReadOnly.add(paintingId);
    }

    /** Closes the active session on a sneaking use.
     *
     * @param sneaking shift state @param notifyServer whether the server is told @return whether a session was closed */
    boolean closeFromSneakingUse(boolean sneaking, boolean notifyServer) {
        if (sneaking && active != null) {
            close(notifyServer);
            return true;
        }
        return false;
    }

    /** Consumes a sneaking use: closes the session once, and keeps consuming while the close is held.
     *
     * @param sneaking shift state @param notifyServer whether the server is told @return use consumed */
    boolean consumeSneakingUse(boolean sneaking, boolean notifyServer) {
        if (!sneaking) return false;
        if (wasCloseHeld) return true; // still held from the close: consumed without action
        if (!closeFromSneakingUse(true, notifyServer)) return false;
        wasCloseHeld = true;
        return true;
    }

    private StrokePoint pressed(class_310 client, StrokePoint point) {
        // Only the pressure changes; the coordinates come from the ray hit.
        int pressure = Tablet.pressure(client);
        return pressure == point.pressure()
                ? point
                : new StrokePoint(point.x(), point.y(), pressure);
    }

    private Aim aim(class_310 client, float tickDelta) {
        class_243 origin = client.field_1773.method_19418().method_19326();
        class_243 pen = Tablet.penActive(client) ? Tablet.rayDirection(client) : null;
        // The pen ray replaces the look direction whenever the tablet pen is active.
        class_243 direction = pen != null ? pen : client.field_1724.method_5828(tickDelta).method_1029();
        class_243 end = origin.method_1019(direction.method_1021(REACH));
        class_3965 blockHit = client.field_1687.method_17742(new class_3959(
                origin,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724));
        // When the block ray misses, the full REACH is used. Otherwise reach
        // stops 0.001 past the block hit, so canvases behind blocks are not targeted.
        double visibleReach = blockHit.method_17783() == class_239.class_240.field_1333
                ? REACH
                : Math.min(REACH, origin.method_1022(blockHit.method_17784()) + 0.001);
        // Example: a block hit 4.2 away gives a reach of 4.201.
        return new Aim(origin, direction, visibleReach);
    }

    /**
     * A cheap sphere test around the anchor (x+0.5, y+1, z+0.5) before exact geometry. Example
     * with reach 7: an anchor 8 away passes (64 ≤ 81), and one 10 away fails.
     */
    private static boolean coarselyNear(ClientMount mount, Aim aim) {
        double dx = mount.x() + 0.5 - aim.origin().field_1352;
        double dy = mount.y() + 1.0 - aim.origin().field_1351;
        double dz = mount.z() + 0.5 - aim.origin().field_1350;
        double coarseReach = aim.reach() + 2.0;
        return dx * dx + dy * dy + dz * dz <= coarseReach * coarseReach;
    }

    /**
     * Ends the session locally without sending a close, and keeps the read-only memory and the
     * input edge flags.
     */
    private void endLocalSession() {
        cancelBatch();
        active = null;
        requested = null;
        editable = false;
        dirty = false;
        nextOpenRequestAt = 0;
        lastCanvasHitAtNanos = 0;
    }

    private static boolean isTerminalSessionMessage(String text) {
        if (text == null) return false;
        // Matches three fixed phrases as substrings after Locale.ROOT lowercasing; null never
        // matches.
        String plain = text.toLowerCase(Locale.ROOT);
        return plain.contains("сеанс рисования закрыт")
                || plain.contains("слишком далеко")
                || plain.contains("холст снят");
    }

    private static void message(String text, boolean actionBar) {
        class_310 client = class_310.method_1551();
        // Without a player, the message is dropped.
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(text), actionBar);
        }
    }
}
