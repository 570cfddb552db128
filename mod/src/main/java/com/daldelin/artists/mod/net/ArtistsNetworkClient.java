/*
 * Client-side endpoint of the painting protocol: it decodes each server packet by its leading
 * opcode byte, updates the shared ArtistsWorld, and builds outgoing packets through send(). Canvas
 * images reach the client as fragmented snapshots, which are assembled in snapshots and decoded
 * once every part has arrived. Requests for those images go through either the ImageRequests queue
 * or the imageRequests cooldown map, depending on the server's feature bits. Mounts and palettes
 * for chunks that are not yet loaded are parked in held and replayed by chunkLoaded. The expected
 * order is register(), then sendHandshake(); a registry packet with a matching version sets
 * serverReady, and tick() must be called periodically to expire stale snapshots, requests and
 * pending opens.
 */
package com.daldelin.artists.mod.net;

import com.daldelin.artists.common.CanvasSize;
import com.daldelin.artists.common.LayerPayloadCodec;
import com.daldelin.artists.common.PaintingLayers;
import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.Stroke;
import com.daldelin.artists.common.StrokePoint;
import com.daldelin.artists.common.Wire;
import com.daldelin.artists.mod.chalk.ChalkInput;
import com.daldelin.artists.mod.chalk.ChalkWorld;
import com.daldelin.artists.mod.client.ArtistsWorld;
import com.daldelin.artists.mod.client.ClientMount;
import com.daldelin.artists.mod.client.ClientPainting;
import com.daldelin.artists.mod.client.ClientToolRegistry;
import com.daldelin.artists.mod.client.DirectPaintingController;
import com.daldelin.artists.mod.tablet.Tablet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ArtistsNetworkClient {
    /**
     * Shared ten-second limit: idle partial snapshots are dropped after it, cooldown-map requests
     * are re-sent after it, and a pendingOpen is abandoned after it.
     */
    private static final long SNAPSHOT_TIMEOUT_MS = 10_000L;
    /**
     * Minimum gap between direct requests for the same id. It is also the floor for a server retry
     * delay and the delay before a retry after a malformed snapshot.
     */
    private static final long IMAGE_REQUEST_COOLDOWN_MS = 500L;
    /**
     * Together with the byte cap below, this is enforced by reserveSnapshot. At most 32 assemblies
     * may exist, and the sum of their declared totals may not exceed 8 MiB (8388608 bytes).
     */
    private static final int MAX_PENDING_SNAPSHOTS = 32;
    private static final int MAX_PENDING_SNAPSHOT_BYTES = 8 * 1024 * 1024;
    /**
     * Upper clamp for the retryAfter value a server sends in an image status packet.
     */
    private static final long IMAGE_RETRY_MAX_MS = 30_000L;
    /**
     * Squared so it compares directly with imageDistanceSq without taking a square root.
     */
    private static final double IMAGE_REQUEST_RANGE_SQ = Protocol.IMAGE_REQUEST_RANGE * Protocol.IMAGE_REQUEST_RANGE;
    private final ArtistsWorld world;
    private final ClientToolRegistry tools = new ClientToolRegistry();
    /**
     * May be null; every use in this class checks for null first, so packets still update the
     * world without a UI attached.
     */
    private DirectPaintingController paintingController;
    /**
     * Becomes true only after a registry packet with the matching version whose bytes were fully
     * consumed.
     */
    private boolean serverReady;
    private boolean paletteSupported;
    private boolean chalkSupported;
    private ChalkInput chalk;
    private ChalkWorld chalkWorld;
    /**
     * Set by a version mismatch in registry or by the incompatibility text in a status message; it
     * stops shouldRetryHandshake from returning true.
     */
    private boolean incompatibleServer;
    /**
     * Chooses how every image request is made: through the images queue when true, through
     * imageRequests and its cooldown when false.
     */
    private boolean imageQueueSupported;
    private boolean chalkCaseSupported;
    private boolean brushCaseSupported;
    private boolean shapedChalkSupported;

    /** Снимки холстов, собираемые по фрагментам. */
    private final Map<UUID, PendingSnapshot> snapshots = new HashMap<>();
    /** Время последнего запроса изображения для cooldown и повторов. */
    private final Map<UUID, Long> imageRequests = new HashMap<>();
    /**
     * Queue-mode image requests; it is fed by want, metadata, retryAt, done, forget and
     * unavailable, and drained by pump.
     */
    private final ImageRequests images = new ImageRequests();
    /**
     * Mounts and palettes received for chunks the client has not loaded yet, keyed by packed chunk
     * position.
     */
    private final HeldChunks held = new HeldChunks();
    /**
     * An open-canvas command waiting for a snapshot of the required revision; it is cleared by a
     * matching snapshot, by unmount, or by tick after the timeout.
     */
    private PendingOpen pendingOpen;
    /**
     * Sent before every handshake and again after the first successful registry.
     */
    private static final int CLIENT_FEATURES = Protocol.CLIENT_FEATURE_SQUARE_BRUSH | Protocol.CLIENT_FEATURE_COLOR_CHALK
            | Protocol.CLIENT_FEATURE_CHALK_CASE | Protocol.CLIENT_FEATURE_BRUSH_EFFECTS | Protocol.CLIENT_FEATURE_CHALK_CHUNK_RESET;

    public ArtistsNetworkClient(ArtistsWorld world) {
        this.world = world;
    }

    public boolean serverReady() {
        return serverReady;
    }

    /** Handshake повторяется, пока сервер не ответил и не признан несовместимым. */
    public boolean shouldRetryHandshake() {
        return !serverReady && !incompatibleServer;
    }

    public boolean paletteSupported() {
        return paletteSupported;
    }

    public boolean chalkSupported() {
        return chalkSupported;
    }

    /**
     * Either argument may be null; the chalk packet handlers then return early, and reset skips
     * the null ones.
     */
    public void setChalk(ChalkInput chalk, ChalkWorld world) {
        this.chalk = chalk;
        this.chalkWorld = world;
    }

    /** Отправляет пиксели мела для грани блока одним пакетом. */
    public boolean sendChalk(long pos, int face, int mode, int[] pixels) {
        // Empty and oversized arrays are refused before anything is built. Each pixel is sent as
        // one byte (writeByte keeps the low 8 bits), and the count is sent as a short. Example: 3
        // pixels give 8 + 1 + 1 + 2 + 3 = 15 body bytes after the opcode.
        if (pixels.length == 0 || pixels.length > Protocol.MAX_CHALK_PIXELS) return false;
        return send(Protocol.C2S_CHALK, out -> {
            out.writeLong(pos);
            out.writeByte(face);
            out.writeByte(mode);
            out.writeShort(pixels.length);
            for (int pixel : pixels) out.writeByte(pixel);
        });
    }

    public void setPaintingController(DirectPaintingController controller) {
        this.paintingController = controller;
    }

    public void register() {
        // The payload bytes are captured on the network thread, and receive runs later through the
        // client's execute, so packet handling changes this state on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(ArtistsPayload.ID, (payload, context) -> {
            byte[] data = payload.data();
            context.client().execute(() -> receive(data));
        });
    }

    /**
     * The version sent here is the same one that registry() requires from the server.
     */
    public void sendHandshake() {
        // Both send results are ignored; when canSend is false nothing leaves, and serverReady
        // stays false, so shouldRetryHandshake keeps returning true.
        send(Protocol.C2S_CLIENT_FEATURES, out -> out.writeInt(CLIENT_FEATURES));
        send(Protocol.C2S_HANDSHAKE, out -> out.writeInt(Protocol.VERSION));
    }

    public boolean chalkCaseSupported() {
        return chalkCaseSupported;
    }

    public boolean shapedChalkSupported() {
        return shapedChalkSupported;
    }

    public boolean brushCaseSupported() {
        return brushCaseSupported;
    }

    public boolean sendChalkCase(int action) {
        // Short-circuits: without server support nothing is sent and false is returned.
        return chalkCaseSupported && send(Protocol.C2S_CHALK_CASE, out -> out.writeByte(action));
    }

    public boolean requestImage(UUID id) {
        // In queue mode the method always returns true, even when pump sends nothing yet; in
        // direct mode it returns true during the cooldown as well.
        if (!imageQueueSupported) return requestImageNow(id);
        images.want(id);
        pumpImages(System.currentTimeMillis());
        return true;
    }

    private boolean requestImageNow(UUID id) {
        long now = System.currentTimeMillis();
        Long previous = imageRequests.get(id);
        // Example: a request sent at t=1000 and repeated at t=1300 gives 300 < 500, so true is
        // returned without sending; at t=1500 the request is sent. The time is stored only after a
        // successful send, so a failed send may be retried at once.
        if (previous != null && now - previous < IMAGE_REQUEST_COOLDOWN_MS) return true;
        boolean sent = sendImageRequest(id);
        if (sent) imageRequests.put(id, now);
        return sent;
    }

    /**
     * Unlike requestImage, this does not pump the queue; callers pump once after a batch.
     */
    private void wantImage(UUID id) {
        if (imageQueueSupported) images.want(id);
        else requestImageNow(id);
    }

    private boolean sendImageRequest(UUID id) {
        return send(Protocol.C2S_REQUEST_IMAGE, out -> Wire.writeUuid(out, id));
    }

    private void pumpImages(long now) {
        if (imageQueueSupported) {
            images.pump(now, IMAGE_REQUEST_RANGE_SQ, this::imageDistanceSq, this::sendImageRequest);
        }
    }

    /**
     * Returns NaN for an unknown mount and positive infinity when field_1724 is null; how those
     * rank is left to ImageRequests.pump.
     */
    private double imageDistanceSq(UUID id) {
        ClientMount mount = world.mount(id);
        if (mount == null) return Double.NaN;
        var player = class_310.method_1551().field_1724;
        if (player == null) return Double.POSITIVE_INFINITY;
        // The target point is offset into the block (+.5, +1, +.5). Example: a mount at (10,64,10)
        // and a player at (10.5,65,13.5) give 0 + 0 + 9 = 9.
        double dx = mount.x() + .5 - player.method_23317();
        double dy = mount.y() + 1 - player.method_23320();
        double dz = mount.z() + .5 - player.method_23321();
        return dx * dx + dy * dy + dz * dz;
    }

    public void sendBake(UUID id) {
        send(Protocol.C2S_BAKE, out -> Wire.writeUuid(out, id));
    }

    public void sendClose() {
        send(Protocol.C2S_CLOSE, out -> {});
    }

    public boolean sendPaletteAction(UUID id, int target) {
        return send(Protocol.C2S_PALETTE_ACTION, out -> {
            Wire.writeUuid(out, id);
            out.writeByte(target);
        });
    }

    public boolean sendOpenCanvas(UUID id) {
        ClientPainting painting = world.painting(id);
        // Sends -1 when no layers are held locally; otherwise it sends the local revision.
        int knownRevision = painting != null && painting.hasLayers() ? painting.revision : -1;
        return send(Protocol.C2S_OPEN_CANVAS, out -> {
            Wire.writeUuid(out, id);
            out.writeInt(knownRevision);
        });
    }

    public boolean sendStroke(UUID id, long nonce, List<StrokePoint> points) {
        // Null, empty and over-limit lists are refused. Each point takes 2 + 2 + 1 bytes, so 10
        // points give 16 + 8 + 2 + 50 = 76 body bytes; send also drops the whole packet if it
        // exceeds MAX_PACKET_BYTES.
        if (points == null || points.isEmpty() || points.size() > Protocol.MAX_STROKE_POINTS) return false;
        return send(Protocol.C2S_STROKE, out -> {
            Wire.writeUuid(out, id);
            out.writeLong(nonce);
            out.writeShort(points.size());
            for (StrokePoint point : points) {
                out.writeShort(point.x());
                out.writeShort(point.y());
                out.writeByte(point.pressure());
            }
        });
    }

    /** Показывает штрих немедленно; сервер подтвердит или отменит его позже. */
    public boolean predictStroke(UUID id, long nonce, List<StrokePoint> points) {
        ClientPainting painting = world.painting(id);
        class_310 client = class_310.method_1551();
        if (painting == null || client.field_1724 == null) return false;
        // The stroke is built by the tool registry from the result of the player's method_6047. A
        // null stroke rejects the nonce on the painting, and nothing is predicted.
        var stroke = tools.stroke(client.field_1724.method_6047(), nonce, points);
        if (stroke == null) {
            painting.reject(nonce);
            return false;
        }
        return painting.predict(stroke);
    }

    public ClientToolRegistry.ToolPreview previewTool(class_1799 stack) {
        return tools.preview(stack);
    }

    public boolean isPaletteUse(class_1799 stack) {
        // True for either a paint supply or a dry paint brush, as judged by the registry.
        return tools.isPaintSupply(stack) || tools.isDryPaintBrush(stack);
    }

    public void cancelPrediction(UUID id, long nonce) {
        ClientPainting painting = world.painting(id);
        if (painting != null) painting.reject(nonce);
    }

    /**
     * Performs the same clearing as worldChanged but sends no handshake; every flag, queue, held
     * chunk, snapshot and pending open is dropped before the world itself is cleared.
     */
    public void reset() {
        serverReady = false;
        paletteSupported = false;
        chalkSupported = false;
        incompatibleServer = false;
        imageQueueSupported = false;
        chalkCaseSupported = false;
        brushCaseSupported = false;
        images.clear();
        held.clear();
        Tablet.setPressureSupported(false);
        shapedChalkSupported = false;
        if (chalk != null) chalk.reset();
        if (chalkWorld != null) chalkWorld.clear();
        snapshots.clear();
        imageRequests.clear();
        pendingOpen = null;
        tools.clear();
        if (paintingController != null) paintingController.reset();
        world.clear();
    }

    /** Сбрасывает состояние и повторяет handshake, если игрок уже в мире. */
    public void worldChanged() {
        serverReady = false;
        paletteSupported = false;
        chalkSupported = false;
        incompatibleServer = false;
        imageQueueSupported = false;
        chalkCaseSupported = false;
        brushCaseSupported = false;
        images.clear();
        held.clear();
        Tablet.setPressureSupported(false);
        shapedChalkSupported = false;
        if (chalk != null) chalk.reset();
        if (chalkWorld != null) chalkWorld.clear();
        snapshots.clear();
        imageRequests.clear();
        pendingOpen = null;
        tools.clear();
        if (paintingController != null) paintingController.reset();
        world.clear();
        // The handshake is re-sent only when field_1724 is present; otherwise it is left for a
        // later call.
        if (class_310.method_1551().field_1724 != null) sendHandshake();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        Set<UUID> retry = new HashSet<>();
        Iterator<Map.Entry<UUID, PendingSnapshot>> snapshotIterator = snapshots.entrySet().iterator();
        while (snapshotIterator.hasNext()) {
            var entry = snapshotIterator.next();
            // A snapshot whose mount is gone is dropped without retry; one idle for more than 10 s
            // is dropped and queued for retry.
            boolean unloaded = world.mount(entry.getKey()) == null;
            if (unloaded || now - entry.getValue().updatedAt > SNAPSHOT_TIMEOUT_MS) {
                snapshotIterator.remove();
                if (!unloaded) retry.add(entry.getKey());
            }
        }
        if (imageQueueSupported) {
            // In queue mode timed-out snapshots are re-queued for immediate retry, then the queue
            // expires its own entries and pumps.
            for (UUID id : retry) images.retryAt(id, now);
            images.expire(now);
            pumpImages(now);
        } else {
            Iterator<Map.Entry<UUID, Long>> requestIterator = imageRequests.entrySet().iterator();
            while (requestIterator.hasNext()) {
                var entry = requestIterator.next();
                // Direct mode: entries of at most 10 s are kept. Older ones are removed, so the
                // retry below is not blocked by the cooldown.
                if (now - entry.getValue() <= SNAPSHOT_TIMEOUT_MS) continue;
                requestIterator.remove();
                // Повторяем только если локальное изображение отсутствует или устарело.
                ClientMount mount = world.mount(entry.getKey());
                ClientPainting painting = world.painting(entry.getKey());
                if (mount != null && (painting == null || !painting.hasLayers()
                        || painting.revision != mount.revision())) retry.add(entry.getKey());
            }
            // The retry set holds ids from both the snapshot phase and the request phase; each
            // goes through requestImage.
            for (UUID id : retry) requestImage(id);
        }
        // A pending open is abandoned when its mount disappears or after 10 s.
        if (pendingOpen != null && (world.mount(pendingOpen.id()) == null
                || now - pendingOpen.createdAt() > SNAPSHOT_TIMEOUT_MS)) pendingOpen = null;
    }

    private void receive(byte[] data) {
        // Empty packets are ignored. Byte 0 is the opcode, read unsigned, and any opcode not
        // listed below is silently dropped.
        if (data.length < 1) return;
        int opcode = data[0] & 0xFF;
        if (opcode == Protocol.S2C_REGISTRY) registry(data);
        else if (opcode == Protocol.S2C_CHUNK) chunk(data);
        else if (opcode == Protocol.S2C_MOUNT) mount(data);
        else if (opcode == Protocol.S2C_UNMOUNT) unmount(data);
        else if (opcode == Protocol.S2C_SNAPSHOT) snapshot(data);
        else if (opcode == Protocol.S2C_OPEN) open(data);
        else if (opcode == Protocol.S2C_STROKE_ACCEPTED) accepted(data);
        else if (opcode == Protocol.S2C_STATUS) status(data);
        else if (opcode == Protocol.S2C_STROKE_REJECTED) rejected(data);
        else if (opcode == Protocol.S2C_FEATURES) features(data);
        else if (opcode == Protocol.S2C_PALETTE) palette(data);
        else if (opcode == Protocol.S2C_CHALK) chalkFaces(data);
        else if (opcode == Protocol.S2C_CHALK_CHUNK_RESET) chalkChunkReset(data);
        else if (opcode == Protocol.S2C_CHALK_TOOLS) chalkTools(data);
        else if (opcode == Protocol.S2C_IMAGE_STATUS) imageStatus(data);
    }

    private void registry(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            int version = in.readInt();
            // A version mismatch only marks the server incompatible; serverReady stays false.
            if (version != Protocol.VERSION) {
                incompatibleServer = true;
                return;
            }
            int count = in.readUnsignedShort();
            tools.read(in, count);
            // Trailing bytes leave serverReady unset, even though the tool table was already read
            // into tools.
            if (in.available() != 0) return;
            boolean first = !serverReady;
            serverReady = true;
            // Client features are re-sent only on the first successful registry, not on repeats.
            if (first) send(Protocol.C2S_CLIENT_FEATURES, out -> out.writeInt(CLIENT_FEATURES));
        } catch (IOException ignored) {
        }
    }

    private void chunk(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            int cx = in.readInt();
            int cz = in.readInt();
            int count = in.readUnsignedShort();
            // More than 1024 mounts drops the packet. An IOException from readMount, for example a
            // bad size index, also drops the whole chunk.
            if (count > 1_024) return;
            List<ClientMount> values = new ArrayList<>(count);
            for (int i = 0; i < count; i++) values.add(readMount(in));
            if (in.available() != 0) return;
            // The same packing call keys held in chunkLoaded and chunkUnloaded.
            long key = class_1923.method_8331(cx, cz);
            // Data for an unloaded chunk is parked with a timestamp. A loaded chunk first discards
            // any parked copy, so older held data cannot overwrite it later.
            if (!isChunkLoaded(cx, cz)) {
                held.chunk(key, values, System.currentTimeMillis());
                return;
            }
            held.forget(key);
            applyChunk(cx, cz, values);
        } catch (IOException ignored) {
        }
    }

    /**
     * Replaces all mounts of the chunk at once, then marks each painting's metadata and asks for
     * an image when the local layers are missing or on another revision. The queue is pumped once
     * after the loop.
     */
    private void applyChunk(int cx, int cz, Collection<ClientMount> values) {
        world.replaceChunk(cx, cz, values);
        for (ClientMount mount : values) {
            images.metadata(mount.paintingId());
            ClientPainting painting = world.painting(mount.paintingId());
            if (painting == null || !painting.hasLayers() || painting.revision != mount.revision()) wantImage(mount.paintingId());
        }
        pumpImages(System.currentTimeMillis());
    }

    public void chunkLoaded(int cx, int cz) {
        HeldChunks.Held pending = held.take(class_1923.method_8331(cx, cz), System.currentTimeMillis());
        if (pending == null) return;
        // A complete held chunk replaces the chunk; partial data from single mount packets is
        // applied mount by mount. Palettes go last so they land on mounts that now exist.
        if (pending.complete) applyChunk(cx, cz, pending.mounts.values());
        else for (ClientMount mount : pending.mounts.values()) applyMount(mount);
        for (var palette : pending.palettes.entrySet()) world.palette(palette.getKey(), palette.getValue());
        pumpImages(System.currentTimeMillis());
    }

    public void chunkUnloaded(int cx, int cz) {
        held.forget(class_1923.method_8331(cx, cz));
    }

    private void mount(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            ClientMount value = readMount(in);
            if (in.available() != 0) return;
            // Block coordinates become chunk coordinates by an arithmetic shift, which floors
            // negatives: x = 35 gives 2, and x = -1 gives -1.
            if (!isChunkLoaded(value.x() >> 4, value.z() >> 4)) {
                held.mount(value.chunk(), value, System.currentTimeMillis());
                return;
            }
            applyMount(value);
            pumpImages(System.currentTimeMillis());
        } catch (IOException ignored) {
        }
    }

    private void applyMount(ClientMount value) {
        // The painting is read before put, so the revision comparison uses the locally held image.
        ClientPainting painting = world.painting(value.paintingId());
        world.put(value);
        images.metadata(value.paintingId());
        if (painting == null || !painting.hasLayers() || painting.revision != value.revision()) {
            wantImage(value.paintingId());
        }
    }

    private void unmount(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            // The trailing long is read only to reach the end-of-packet check.
            in.readLong();
            if (in.available() != 0) return;
            snapshots.remove(id);
            imageRequests.remove(id);
            images.forget(id);
            held.unmount(id);
            if (pendingOpen != null && pendingOpen.id().equals(id)) pendingOpen = null;
            if (paintingController != null) paintingController.removed(id);
            // Every per-id cache is cleared before the world drops the mount, so no later handler
            // finds leftovers for a removed canvas.
            world.remove(id);
        } catch (IOException ignored) {
        }
    }

    private void snapshot(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            int revision = in.readInt();
            boolean baked = in.readBoolean();
            int total = in.readInt();
            int index = in.readUnsignedShort();
            int count = in.readUnsignedShort();
            int length = in.readInt();
            // Ceiling division with P = SNAPSHOT_PART_BYTES. Example: total = 2P + 10 gives 3
            // parts; index 2 expects min(P, 10) = 10 bytes. An index outside the count yields -1,
            // which no length matches.
            int expectedCount = total < 1 ? 0
                    : (total + Protocol.SNAPSHOT_PART_BYTES - 1) / Protocol.SNAPSHOT_PART_BYTES;
            int expectedLength = index >= count ? -1
                    : Math.min(Protocol.SNAPSHOT_PART_BYTES, total - index * Protocol.SNAPSHOT_PART_BYTES);
            // Any mismatch with the computed layout, or more than 128 parts, drops the fragment
            // silently.
            if (total < 1 || total > Protocol.MAX_SNAPSHOT_BYTES || count < 1
                    || count > 128 || count != expectedCount
                    || index >= count || length != expectedLength) return;
            byte[] part = in.readNBytes(length);
            if (part.length != length || in.available() != 0) return;
            long now = System.currentTimeMillis();
            // Every valid fragment reports progress to the queue, even when it goes on to be
            // discarded.
            images.progress(now);
            PendingSnapshot pending = snapshots.get(id);
            // A fragment whose header differs from the current assembly starts a new one and
            // discards earlier parts. If the reservation is refused, the fragment is dropped.
            if (pending == null || pending.revision != revision || pending.baked != baked
                    || pending.total != total || pending.parts.length != count) {
                if (!reserveSnapshot(id, total)) return;
                pending = new PendingSnapshot(revision, baked, total, count, now);
                snapshots.put(id, pending);
            }
            pending.updatedAt = now;
            // Повторный фрагмент не должен менять суммарный размер.
            if (pending.parts[index] == null) {
                pending.parts[index] = part;
                pending.received++;
                pending.receivedBytes += part.length;
            }
            if (pending.received != count) return;
            // A byte total that does not match discards the assembly instead of building a wrong
            // image.
            if (pending.receivedBytes != total) {
                snapshots.remove(id);
                return;
            }
            byte[] payload = new byte[total];
            int offset = 0;
            for (byte[] value : pending.parts) {
                // Пропущенный фрагмент или выход за размер отбрасывают снимок.
                if (value == null || offset + value.length > total) {
                    snapshots.remove(id);
                    return;
                }
                System.arraycopy(value, 0, payload, offset, value.length);
                offset += value.length;
            }
            // The assembly is removed before decoding, so any failure below restarts from the
            // first fragment.
            snapshots.remove(id);
            if (offset != total) return;
            ClientMount mount = world.mount(id);
            // The canvas is gone: request bookkeeping and any pending open are cleared, and the
            // bytes are discarded.
            if (mount == null) {
                imageRequests.remove(id);
                images.done(id);
                if (pendingOpen != null && pendingOpen.id().equals(id)) pendingOpen = null;
                return; // Холст больше не известен клиенту.
            }
            PaintingLayers decoded;
            try {
                decoded = LayerPayloadCodec.decode(payload, mount.size().width(), mount.size().height());
            } catch (IOException malformed) {
                // Retry after 500 ms. Direct mode backdates the timestamp so tick's 10 s expiry
                // fires then: at now = 20000 it stores 10500, and a tick at 20501 sees 10001 >
                // 10000 and re-requests.
                if (imageQueueSupported) images.retryAt(id, System.currentTimeMillis() + IMAGE_REQUEST_COOLDOWN_MS);
                else imageRequests.put(id, System.currentTimeMillis()
                        - SNAPSHOT_TIMEOUT_MS + IMAGE_REQUEST_COOLDOWN_MS);
                return;
            }
            imageRequests.remove(id);
            images.done(id);
            ClientPainting painting = world.paintingOrCreate(id);
            painting.snapshot(decoded, revision, baked);
            // The editor opens only when both the pending revision and the painting's resulting
            // revision equal the snapshot's revision.
            if (pendingOpen != null && pendingOpen.id.equals(id)
                    && pendingOpen.revision == revision && painting.revision == revision) {
                if (paintingController != null) paintingController.open(id, pendingOpen.editable);
                pendingOpen = null;
            }
            pumpImages(now);
        } catch (IOException ignored) {
        }
    }

    private void open(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            int revision = in.readInt();
            boolean editable = in.readBoolean();
            // Three strings are read and discarded, which keeps the packet layout aligned for the
            // trailing-byte check.
            in.readUTF();
            in.readUTF();
            in.readUTF();
            if (in.available() != 0) return;
            ClientPainting painting = world.painting(id);
            // Without a matching local image the open is deferred until snapshot supplies it, and
            // the image is requested at once.
            if (painting == null || !painting.hasLayers() || painting.revision != revision) {
                pendingOpen = new PendingOpen(id, revision, editable, System.currentTimeMillis());
                requestImage(id);
                return;
            }
            if (paintingController != null) paintingController.open(id, editable);
        } catch (IOException ignored) {
        }
    }

    private void accepted(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            int revision = in.readInt();
            Stroke stroke = Wire.readStroke(in);
            if (in.available() != 0) return;
            ClientPainting painting = world.painting(id);
            // An unknown painting, or a stroke that accept refuses, drops all local predictions
            // and re-requests the full image from the server.
            if (painting == null || !painting.accept(revision, stroke)) {
                // Клиент не должен домысливать изменение, которое расходится с сервером.
                if (painting != null) painting.clearPredictions();
                requestImage(id);
            }
        } catch (IOException ignored) {
        }
    }

    private void rejected(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            long nonce = in.readLong();
            String message = in.readUTF();
            if (in.available() != 0) return;
            ClientPainting painting = world.painting(id);
            if (painting != null) painting.reject(nonce);
            // Color codes are removed before the message reaches the controller.
            if (paintingController != null) paintingController.rejected(id, stripColor(message));
        } catch (IOException ignored) {
        }
    }

    private void features(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            int bits = in.readInt();
            // Each flag comes from the same int, so a bit missing from a later packet clears a
            // feature that was set earlier.
            if (in.available() != 0) return;
            paletteSupported = (bits & Protocol.FEATURE_PALETTE) != 0;
            chalkSupported = (bits & Protocol.FEATURE_CHALK) != 0;
            imageQueueSupported = (bits & Protocol.FEATURE_IMAGE_QUEUE) != 0;
            chalkCaseSupported = (bits & Protocol.FEATURE_CHALK_CASE) != 0;
            brushCaseSupported = (bits & Protocol.FEATURE_BRUSH_CASE) != 0;
            Tablet.setPressureSupported((bits & Protocol.FEATURE_PRESSURE) != 0);
            shapedChalkSupported = (bits & Protocol.FEATURE_SHAPED_CHALK) != 0;
        } catch (IOException ignored) {
        }
    }

    private void chalkChunkReset(byte[] data) {
        // Chalk packets are ignored until setChalk supplies a handler.
        if (chalk == null) return;
        try (DataInputStream in = payloadInput(data)) {
            int cx = in.readInt();
            int cz = in.readInt();
            if (in.available() != 0) return;
            chalk.resetChunk(cx, cz);
        } catch (IOException ignored) {
        }
    }

    private void chalkFaces(byte[] data) {
        if (chalk == null) return;
        try (DataInputStream in = payloadInput(data)) {
            List<Wire.ChalkUpdate> updates = Wire.readChalkPacked(in);
            if (in.available() != 0) return;
            chalk.serverUpdates(updates);
        } catch (IOException ignored) {
        }
    }

    private void chalkTools(byte[] data) {
        if (chalk == null) return;
        try (DataInputStream in = payloadInput(data)) {
            // The chalk handler reads the rest of the stream itself; no trailing-byte check is
            // made here.
            chalk.readTools(in);
        } catch (IOException ignored) {
        }
    }

    private void palette(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            PaletteState state = Wire.readPalette(in);
            if (in.available() != 0) return;
            // An unknown mount lets held keep the palette; if held declines it, the palette is
            // applied to the world anyway. IllegalArgumentException is swallowed together with
            // IOException.
            if (world.mount(id) == null && held.palette(id, state)) return;
            world.palette(id, state);
        } catch (IOException | IllegalArgumentException ignored) {
        }
    }

    private void imageStatus(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            UUID id = Wire.readUuid(in);
            int status = in.readUnsignedByte();
            int retryAfter = in.readInt();
            if (in.available() != 0) return;
            long now = System.currentTimeMillis();
            images.progress(now);
            // The cooldown entry is cleared in both request modes once the server has answered.
            imageRequests.remove(id);
            if (world.mount(id) == null) {
                images.forget(id);
            } else if (status == Protocol.IMAGE_RETRY) {
                // The server delay is clamped to [500, 30000] ms: 0 gives 500, and 60000 gives
                // 30000. Any other status marks the image unavailable.
                images.retryAt(id, now + Math.max(IMAGE_REQUEST_COOLDOWN_MS,
                        Math.min(IMAGE_RETRY_MAX_MS, retryAfter)));
            } else {
                images.unavailable(id);
            }
            pumpImages(now);
        } catch (IOException ignored) {
        }
    }

    /** Показывает сообщение сервера в экране рисования или в чате. */
    private void status(byte[] data) {
        try (DataInputStream in = payloadInput(data)) {
            String message = in.readUTF();
            if (in.available() != 0) return;
            String plain = stripColor(message);
            // The incompatibility text is matched on the uncolored message, so formatting codes
            // cannot hide it.
            if (plain.contains("Несовместимая версия DaldelinArtists")) incompatibleServer = true;
            // The message goes to the painting UI when one is attached; otherwise it goes to the
            // player's chat via method_7353, and it is dropped when field_1724 is null.
            if (paintingController != null) paintingController.status(plain);
            else if (class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724.method_7353(class_2561.method_43470(plain), false);
            }
        } catch (IOException ignored) {
        }
    }

    private static ClientMount readMount(DataInputStream in) throws IOException {
        UUID id = Wire.readUuid(in);
        long pos = in.readLong();
        byte wireRotation = in.readByte();
        // Bit 0x40 carries the decor flag, and the low six bits carry the rotation. Example: 0x45
        // gives decor true and rotation 5.
        boolean decor = (wireRotation & 0x40) != 0;
        byte rotation = (byte) (wireRotation & 0x3F);
        byte offset = in.readByte();
        byte yaw = in.readByte();
        int size = in.readUnsignedByte();
        // An index outside CanvasSize.values() throws, which makes the calling handler drop the
        // packet. The trailing int and boolean are passed straight to ClientMount.
        if (size >= CanvasSize.values().length) throw new IOException("size");
        return new ClientMount(id, pos, rotation, offset, yaw, CanvasSize.values()[size],
                in.readInt(), in.readBoolean(), decor);
    }

    private static DataInputStream payloadInput(byte[] data) {
        // Skips the opcode byte; receive has already ensured the array holds at least one byte.
        return new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
    }

    private static boolean isChunkLoaded(int cx, int cz) {
        // Reports false when field_1687 is null, so data arriving without a level is parked in
        // held.
        return class_310.method_1551().field_1687 != null
                && class_310.method_1551().field_1687.method_2935().method_12123(cx, cz);
    }

    private static String stripColor(String text) {
        // Removes a section sign followed by one lowercase formatting code from 0-9, a-f, k-o or
        // r, so "§cError" becomes "Error"; uppercase codes are left in place.
        return text.replaceAll("§[0-9a-fk-or]", "");
    }

    /**
     * Lets the packet-body lambdas throw IOException from DataOutputStream.
     */
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private record PendingOpen(UUID id, int revision, boolean editable, long createdAt) {}

    /**
     * Writes the opcode and then the body. It returns false when the channel cannot send, when the
     * body exceeds MAX_PACKET_BYTES, or on any IOException or RuntimeException.
     */
    private boolean send(int opcode, Writer writer) {
        if (!ClientPlayNetworking.canSend(ArtistsPayload.ID)) return false;
        try {
            var bytes = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(bytes)) {
                out.writeByte(opcode);
                writer.write(out);
            }
            byte[] payload = bytes.toByteArray();
            if (payload.length > Protocol.MAX_PACKET_BYTES) return false;
            ClientPlayNetworking.send(new ArtistsPayload(payload));
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean reserveSnapshot(UUID id, int total) {
        // Замена снимка не увеличивает резерв, поэтому она должна быть разрешена даже при заполнении.
        PendingSnapshot old = snapshots.remove(id);
        int reserved = 0;
        for (PendingSnapshot value : snapshots.values()) reserved += value.total;
        // Example: 31 other assemblies holding 7 MiB plus a new 2 MiB gives 9 MiB > 8 MiB, so the
        // request is refused and the old assembly is put back. On success the old one stays
        // removed, and the caller inserts the replacement.
        if (snapshots.size() < MAX_PENDING_SNAPSHOTS
                && reserved + total <= MAX_PENDING_SNAPSHOT_BYTES) return true;
        if (old != null) snapshots.put(id, old);
        return false;
    }

    /**
     * A snapshot being assembled: parts are indexed by fragment index, received counts the
     * distinct fragments stored, receivedBytes is their summed length, and updatedAt drives tick's
     * timeout.
     */
    private static final class PendingSnapshot {
        final int revision;
        final int total;
        final boolean baked;
        final byte[][] parts;
        int received;
        int receivedBytes;
        long updatedAt;

        PendingSnapshot(int revision, boolean baked, int total, int count, long now) {
            this.revision = revision;
            this.baked = baked;
            this.total = total;
            this.parts = new byte[count][];
            this.updatedAt = now;
        }
    }
}
