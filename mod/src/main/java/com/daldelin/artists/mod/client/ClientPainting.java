/*
 * Keeps a client-side copy of one painting as a texture that is rebuilt whenever its pixels
 * change. Server snapshots set the base layers and revision. Local strokes are shown ahead of
 * confirmation through a PaintingPrediction, and accept, reject and clearPredictions settle them.
 * Each resulting change becomes either a full re-upload or a re-upload of only the rectangle a
 * stroke covers. A baked snapshot drops the prediction, so the image stays fixed after that. close
 * releases the texture on the render thread.
 */
package com.daldelin.artists.mod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.artists.common.PaintingLayers;
import com.daldelin.artists.common.PaintingPrediction;
import com.daldelin.artists.common.Rasterizer;
import com.daldelin.artists.common.Stroke;
import com.daldelin.artists.common.StrokePoint;

import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ClientPainting implements AutoCloseable {
	public final UUID id;
	public int revision;
	public boolean baked;
	private boolean imageLoaded;
	private PaintingPrediction prediction;
	private class_1043 texture;
	private class_2960 textureId;

	public ClientPainting(UUID id) {
		this.id = id;
	}

	public class_2960 textureId() {
		return textureId;
	}

	public boolean hasLayers() {
		return imageLoaded;
	}

	public PaintingLayers authoritativeLayers() {
		return prediction == null ? null : prediction.authoritative();
	}

	public void snapshot(PaintingLayers layers, int revision, boolean baked) {
		// Stale snapshots are dropped once an image is loaded. For example, at unbaked revision 5,
		// a revision 4 snapshot is dropped, an unbaked revision 5 is dropped, and a baked revision
		// 5 is applied because it upgrades the same revision.
		if (imageLoaded && (revision < this.revision || revision == this.revision && (!baked || this.baked))) return;
		// Once a baked image is loaded, no later snapshot replaces it.
		if (imageLoaded && this.baked) return;
		this.revision = revision;
		this.baked = baked;
		// Baked layers go straight to the texture with no prediction; finishSnapshotUpload then
		// discards any prediction that was left.
		if (baked) uploadFull(layers);
		else {
			if (prediction == null) prediction = new PaintingPrediction(layers, revision);
			else prediction.rebase(layers, revision);
			// The upload shows the prediction's visible layers, so pending strokes stay drawn over
			// the new base.
			uploadFull();
		}
		finishSnapshotUpload();
	}

	public boolean predict(Stroke stroke) {
		if (prediction == null || baked) return false;
		// A new nonce is refused at the pending cap, but a stroke whose nonce is already pending
		// can still be re-predicted.
		if (!prediction.hasPending(stroke.nonce()) && prediction.pendingCount() >= PaintingPrediction.MAX_PENDING_STROKES)
			return false;
		applyTextureChange(prediction.predict(stroke));
		return true;
	}

	public boolean accept(int acceptedRevision, Stroke stroke) {
		// With no prediction, only a loaded baked painting whose revision already covers the
		// accepted one reports success. For example, a baked revision 7 accepts 6 and 7 but not 8.
		if (prediction == null) return baked && imageLoaded && acceptedRevision <= revision;
		PaintingPrediction.Acceptance result = prediction.accept(acceptedRevision, stroke);
		if (!result.accepted()) return false;
		// The revision never moves backwards, even if acceptances arrive out of order.
		revision = Math.max(revision, acceptedRevision);
		applyTextureChange(result.change());
		return true;
	}

	public void reject(long nonce) {
		if (prediction != null) applyTextureChange(prediction.reject(nonce));
	}

	public void clearPredictions() {
		if (prediction != null) applyTextureChange(prediction.clearPending());
	}

	public void uploadFull() {
		if (prediction == null) return;
		uploadFull(prediction.visible());
	}

	private void uploadFull(PaintingLayers visible) {
		ensureTexture(visible);
		class_1011 image = texture.method_4525();
		if (image == null) return;
		for (int y = 0; y < visible.height(); y++)
			for (int x = 0; x < visible.width(); x++)
				image.method_4305(x, y, toAbgr(compositeAt(visible, y * visible.width() + x)));
		texture.method_4524();
	}

	/**
	 * Must run after the snapshot's upload, so that hasLayers turns true only once pixels exist.
	 */
	void finishSnapshotUpload() {
		imageLoaded = true;
		if (baked) prediction = null;
	}

	private void uploadStroke(Stroke stroke) {
		if (prediction == null || stroke == null) return;
		PaintingLayers visible = prediction.visible();
		// A region upload needs an image of the current size; otherwise the full path rebuilds the
		// texture.
		boolean existing = texture != null && texture.method_4525() != null &&
				texture.method_4525().method_4307() == visible.width() &&
				texture.method_4525().method_4323() == visible.height();
		if (!existing) {
			uploadFull();
			return;
		}
		// Only re-upload the region the stroke could have touched
		int margin = Math.max(1, stroke.radius() * 2 + 1);
		// The bounds start inverted, so the first point sets both the minimum and the maximum.
		int minX = visible.width() - 1, minY = visible.height() - 1, maxX = 0, maxY = 0;
		for (StrokePoint point : stroke.points()) {
			minX = Math.min(minX, point.x());
			minY = Math.min(minY, point.y());
			maxX = Math.max(maxX, point.x());
			maxY = Math.max(maxY, point.y());
		}
		// Clamping keeps the rectangle inside the image, so a point at x=2 with a margin of 7
		// gives minX 0.
		minX = Math.clamp(minX - margin, 0, visible.width() - 1);
		minY = Math.clamp(minY - margin, 0, visible.height() - 1);
		maxX = Math.clamp(maxX + margin, 0, visible.width() - 1);
		maxY = Math.clamp(maxY + margin, 0, visible.height() - 1);
		class_1011 image = texture.method_4525();
		for (int y = minY; y <= maxY; y++)
			for (int x = minX; x <= maxX; x++)
				image.method_4305(x, y, toAbgr(compositeAt(visible, y * visible.width() + x)));
		texture.method_23207();
		// Width and height are inclusive spans, hence the +1, and the source and destination
		// offsets are both minX, minY.
		image.method_4312(0, minX, minY, minX, minY, maxX - minX + 1, maxY - minY + 1, false, false);
	}

	private void applyTextureChange(PaintingPrediction.Change change) {
		if (change == null || !change.changed()) return;
		if (change.fullRebuild() || change.dirtyStroke() == null) uploadFull();
		else uploadStroke(change.dirtyStroke());
	}

	private void ensureTexture(PaintingLayers visible) {
		if (texture != null && texture.method_4525() != null &&
				texture.method_4525().method_4307() == visible.width() &&
				texture.method_4525().method_4323() == visible.height()) return;
		// The old texture and its id are released before a texture of a different size replaces
		// them.
		close();
		texture = new class_1043(new class_1011(visible.width(), visible.height(), true));
		// The id comes from the UUID with its hyphens removed, so each painting keeps one stable
		// id across resizes.
		textureId = class_2960.method_60655("vartists", "painting/" + id.toString().replace("-", ""));
		class_310.method_1551().method_1531().method_4616(textureId, texture);
	}

	// Layers are composited over an opaque white canvas: pencil, then charcoal, then paint
	private static int compositeAt(PaintingLayers layers, int index) {
		int pixel = 0xFFFFFFFF;
		pixel = Rasterizer.over(pixel, layers.pencil()[index]);
		pixel = Rasterizer.over(pixel, layers.charcoal()[index]);
		return Rasterizer.over(pixel, layers.paint()[index]);
	}

	// Swaps the red and blue channels
	private static int toAbgr(int argb) {
		// For example, 0xFF112233 becomes 0xFF332211.
		return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
	}

	@Override
	public void close() {
		class_2960 oldId = textureId;
		class_1043 oldTexture = texture;
		// The fields are cleared at once and the lambda holds the old values, so a later
		// ensureTexture can register a fresh texture without waiting for the destroy step.
		texture = null;
		textureId = null;
		// Textures must be released on the render thread
		if (oldId != null) {
			Runnable destroy = () -> {
				class_1060 manager = class_310.method_1551().method_1531();
				// The id is unregistered only if the manager still maps it to this texture;
				// otherwise, whatever now holds that id is left alone and just this texture is
				// closed.
				if (manager.method_4619(oldId) == oldTexture) manager.method_4615(oldId);
				else if (oldTexture != null) oldTexture.close();
			};
			if (RenderSystem.isOnRenderThreadOrInit()) destroy.run();
			else RenderSystem.recordRenderCall(destroy::run);
		} else if (oldTexture != null) {
			if (RenderSystem.isOnRenderThreadOrInit()) oldTexture.close();
			else RenderSystem.recordRenderCall(oldTexture::close);
		}
	}
}
