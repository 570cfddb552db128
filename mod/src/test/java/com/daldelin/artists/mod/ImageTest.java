/*
 * Checks how canvas images reach the screen. A chunk announcing a mount makes the mod request that
 * canvas's image, and the snapshot's fragments are reassembled into a texture whatever order they
 * arrive in. Repeated or cut fragments complete nothing until a newer revision arrives. With the
 * image-queue feature, a retry status defers the request and unavailable suppresses it. The static
 * helpers build seeded layers, convert colours to the texture's byte order and read back requests
 * and the shown image; PaintTest reuses noise and shown.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.PaintingLayers;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.mod.Server.Mount;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Canvas images are requested, assembled from fragments and shown. */
class ImageTest {
    /**
     * Fills all three layers from one seeded Random, so the same seed always yields the same
     * layers and composite for pixel comparisons.
     */
    static PaintingLayers noise(int width, int height, long seed) {
        PaintingLayers layers = new PaintingLayers(width, height);
        Random random = new Random(seed);
        for (int i = 0; i < width * height; i++) {
            layers.pencil()[i] = random.nextInt();
            layers.charcoal()[i] = random.nextInt();
            layers.paint()[i] = random.nextInt();
        }
        return layers;
    }

    /** A colour as the texture stores it. */
    static int abgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green: 0xFF112233 becomes 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    /** The image of the canvas the frame shows with a texture of its own, or null while it shows white. */
    static class_1011 shown(Server server) {
        // Keeps only vertices drawn with a texture under painting/; the first one's id is resolved
        // through the client to its image.
        List<Host.Vertex> front = server.host.frame().stream()
                .filter(v -> v.layer.texture() != null && v.layer.texture().path().startsWith("painting/")).toList();
        if (front.isEmpty()) return null;
        class_2960 id = front.get(0).layer.texture();
        return ((class_1043) server.client().method_1531().method_4619(id)).method_4525();
    }

    /** The canvases whose images were requested (C2S 2), in order. */
    static List<UUID> requests(Server server) throws IOException {
        List<UUID> ids = new java.util.ArrayList<>();
        // Each request body starts with the canvas UUID as two longs, most significant first.
        for (DataInputStream in : server.sent(Protocol.C2S_REQUEST_IMAGE)) ids.add(new UUID(in.readLong(), in.readLong()));
        return ids;
    }

    static UUID requested(Server server) throws IOException {
        // getLast throws on an empty list, so a test fails here if no request was sent.
        return requests(server).getLast();
    }

    @Test
    void fragmentsAssembleIntoTheCanvasTexture() throws IOException {
        Server server = Server.start();
        Mount a = Mount.at(0, 64, 3);
        server.chunk(0, 0, a);
        assertEquals(a.id(), requested(server));

        PaintingLayers layers = noise(128, 128, 1);
        List<byte[]> parts = Server.snapshot(a.id(), 0, false, layers);
        // More than two fragments guarantees that the reversed sending below really reorders them.
        assertTrue(parts.size() > 2);
        // Sends the fragments last first, so assembly has to go by each fragment's index and not
        // by arrival order.
        for (int i = parts.size() - 1; i >= 0; i--) server.send(parts.get(i));

        class_1011 image = shown(server);
        assertNotNull(image);
        int[] composite = layers.composite();
        // Samples index 0, 129 at (1, 1), 8000 at (64, 62) and 16383 at (127, 127); x is i % 128
        // and y is i / 128.
        for (int i : new int[]{0, 129, 8000, 128 * 128 - 1}) assertEquals(abgr(composite[i]), image.method_4315(i % 128, i / 128), "pixel " + i);
    }

    @Test
    void brokenFragmentsAreDroppedAndANewRevisionStartsAfresh() {
        Server server = Server.start();
        Mount a = Mount.at(0, 64, 3);
        server.chunk(0, 0, a);
        List<byte[]> parts = Server.snapshot(a.id(), 0, false, noise(128, 128, 2));
        // Every fragment but the last, then the first again, leaves the set one short despite the
        // same number of messages.
        for (byte[] part : parts.subList(0, parts.size() - 1)) server.send(part);
        server.send(parts.get(0));
        byte[] wrongLength = parts.getLast().clone();
        wrongLength[wrongLength.length - 1] = 0;
        // The final fragment loses its last byte, so it carries one byte fewer than the part
        // length it declares.
        server.send(java.util.Arrays.copyOf(wrongLength, wrongLength.length - 1));
        assertEquals(null, shown(server), "a repeated or cut fragment completes nothing");

        PaintingLayers newer = noise(128, 128, 3);
        // Revision 1 arrives whole; then the revision 0 fragment that would have completed the old
        // set arrives, and the newer image must remain.
        for (byte[] part : Server.snapshot(a.id(), 1, false, newer)) server.send(part);
        server.send(parts.getLast());
        assertEquals(abgr(newer.composite()[0]), shown(server).method_4315(0, 0));
    }

    @Test
    void theImageQueueFollowsRetryAndUnavailable() throws Exception {
        Server server = Server.start();
        server.features(Protocol.FEATURE_IMAGE_QUEUE);
        Mount a = Mount.at(0, 64, 3);
        server.chunk(0, 0, a);
        assertEquals(a.id(), requested(server));

        server.clearSent();
        // Asks again after 600; the 700 ms sleep below passes that time, while the immediate tick
        // must send nothing.
        server.imageStatus(a.id(), Protocol.IMAGE_RETRY, 600);
        server.host.tick();
        assertEquals(List.of(), server.opcodes(), "parked until the retry time");
        Thread.sleep(700);
        server.host.tick();
        assertEquals(a.id(), requested(server));

        server.clearSent();
        // Unavailable with no retry time: even after waiting and ticking nothing is requested, and
        // only a fresh mount message brings a new request.
        server.imageStatus(a.id(), Protocol.IMAGE_UNAVAILABLE, 0);
        Thread.sleep(700);
        server.host.tick();
        assertEquals(List.of(), server.opcodes(), "unavailable is not asked again");
        server.mount(a);
        assertEquals(a.id(), requested(server), "until its metadata comes again");
    }
}
