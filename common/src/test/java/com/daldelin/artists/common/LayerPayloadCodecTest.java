/*
 * Checks LayerPayloadCodec, which turns the three int layers of PaintingLayers (pencil, charcoal
 * and paint) into a deflated byte payload and back. The helper deflated builds payloads by hand in
 * the layout the refusal cases rely on: an int header, width and height as shorts, then three
 * layers, each an int length followed by that many ints. That lets each case break exactly one
 * field.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/** Painting layers on the wire. */
class LayerPayloadCodecTest {
    @Test
    void roundTripKeepsEveryPixel() throws IOException {
        PaintingLayers layers = new PaintingLayers(20, 10);
        // A fixed seed keeps the random pixels the same on every run.
        Random random = new Random(3);
        for (int i = 0; i < 200; i++) {
            layers.pencil()[i] = random.nextInt();
            layers.charcoal()[i] = random.nextInt();
            layers.paint()[i] = random.nextInt();
        }
        // Passing the width and height makes decode check them against the payload.
        PaintingLayers decoded = LayerPayloadCodec.decode(LayerPayloadCodec.encode(layers), 20, 10);
        assertArrayEquals(layers.pencil(), decoded.pencil());
        assertArrayEquals(layers.charcoal(), decoded.charcoal());
        assertArrayEquals(layers.paint(), decoded.paint());
    }

    @Test
    void malformedPayloadsAreRefused() throws IOException {
        byte[] bytes = LayerPayloadCodec.encode(new PaintingLayers(20, 10));
        // 10 by 20 holds the same 200 pixels as 20 by 10 yet is refused, so the dimensions
        // themselves are compared.
        assertThrows(IOException.class, () -> LayerPayloadCodec.decode(bytes, 10, 20), "another size");
        // An empty array is not a deflate stream at all.
        assertThrows(IOException.class, () -> LayerPayloadCodec.decode(new byte[0]));
        assertThrows(IOException.class, () -> LayerPayloadCodec.decode(deflated(0x12345678, 2, 2, 4, 0)), "bad magic");
        // A 2 by 2 layer needs 4 ints, so a declared length of 3 is refused.
        assertThrows(IOException.class, () -> LayerPayloadCodec.decode(deflated(0x56414C31, 2, 2, 3, 0)), "short layer");
        // The layer lengths match 2000 by 1, so only the width itself causes the refusal.
        assertThrows(IOException.class, () -> LayerPayloadCodec.decode(deflated(0x56414C31, 2000, 1, 2000, 0)), "too wide");
        // A valid 1 by 1 payload followed by one extra byte is refused.
        assertThrows(IOException.class, () -> LayerPayloadCodec.decode(deflated(0x56414C31, 1, 1, 1, 1)), "trailing data");
    }

    /** A payload of the given header whose three layers each declare length and hold zeros. */
    private static byte[] deflated(int magic, int width, int height, int length, int trailing) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream through try-with-resources finishes the deflate stream,
        // so the bytes must not be read before the block ends.
        try (DataOutputStream data = new DataOutputStream(new DeflaterOutputStream(out))) {
            data.writeInt(magic);
            data.writeShort(width);
            data.writeShort(height);
            for (int layer = 0; layer < 3; layer++) {
                data.writeInt(length);
                for (int i = 0; i < length; i++) data.writeInt(0);
            }
            data.write(new byte[trailing]);
        }
        return out.toByteArray();
    }
}
