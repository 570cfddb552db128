/*
 * Converts a PaintingLayers to a deflate-compressed stream and back. The stream holds a magic int,
 * width and height as shorts, then the pencil, charcoal and paint layers, each as a length int
 * followed by that many ARGB ints. decode reads the same layout in the same order and turns every
 * mismatch or malformed input into an IOException.
 */
package com.daldelin.artists.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Deflate-compressed binary format for one set of painting layers. */
public final class LayerPayloadCodec {
    private static final int MAGIC = 0x56414C31; // VAL1

    private LayerPayloadCodec() {}

    public static byte[] encode(PaintingLayers layers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the try block finishes the deflater, so toByteArray must run after it or the
        // compressed output would be cut short.
        try (DataOutputStream stream = new DataOutputStream(new DeflaterOutputStream(out))) {
            stream.writeInt(MAGIC);
            stream.writeShort(layers.width());
            stream.writeShort(layers.height());
            writeLayer(stream, layers.pencil());
            writeLayer(stream, layers.charcoal());
            writeLayer(stream, layers.paint());
        }
        return out.toByteArray();
    }

    public static PaintingLayers decode(byte[] bytes) throws IOException {
        return decode(bytes, -1, -1);
    }

    /** When both expected dimensions are positive, the payload must have exactly those dimensions. */
    public static PaintingLayers decode(byte[] bytes, int expectedWidth, int expectedHeight) throws IOException {
        // This size cap applies only to the compressed input; the dimension check below is what
        // bounds the inflated arrays.
        if (bytes == null || bytes.length == 0 || bytes.length > Protocol.MAX_SNAPSHOT_BYTES) throw new IOException("invalid layer payload length");
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
            if (in.readInt() != MAGIC) throw new IOException("invalid layer payload magic");
            // Both values are read unsigned, so anything up to 65535 reaches the 1..1024 range
            // check instead of turning negative.
            int width = in.readUnsignedShort(), height = in.readUnsignedShort();
            int area = Math.multiplyExact(width, height);
            if (width < 1 || height < 1 || width > 1024 || height > 1024) throw new IOException("invalid dimensions");
            if (expectedWidth > 0 && expectedHeight > 0 && (width != expectedWidth || height != expectedHeight))
                throw new IOException("unexpected layer dimensions");
            // Layers must be read in the same pencil, charcoal, paint order that encode writes
            // them, and each length must equal the area; for example, 256×192 needs 49152 ints per
            // layer.
            int[] pencil = readLayer(in, area), charcoal = readLayer(in, area), paint = readLayer(in, area);
            // A byte left over after the third layer marks the payload as malformed, so it is
            // rejected rather than ignored.
            if (in.read() != -1) throw new IOException("trailing layer payload data");
            return new PaintingLayers(width, height, pencil, charcoal, paint);
        } catch (ArithmeticException | IllegalArgumentException e) {
            // Overflow from multiplyExact and the size check in the PaintingLayers constructor are
            // rewrapped, so callers handle only IOException.
            throw new IOException("invalid layer payload", e);
        }
    }

    private static void writeLayer(DataOutputStream out, int[] pixels) throws IOException {
        out.writeInt(pixels.length);
        for (int pixel : pixels) out.writeInt(pixel);
    }

    private static int[] readLayer(DataInputStream in, int expected) throws IOException {
        int length = in.readInt();
        if (length != expected) throw new IOException("invalid layer size");
        int[] pixels = new int[length];
        for (int i = 0; i < pixels.length; i++) pixels[i] = in.readInt();
        return pixels;
    }
}
