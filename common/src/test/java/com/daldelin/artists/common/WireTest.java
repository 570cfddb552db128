/*
 * Checks Wire, the binary encoding on DataOutputStream and DataInputStream for UUIDs, strokes,
 * palettes and chalk face updates, together with its bounded deflate and inflate. written runs a
 * write lambda into memory and returns a stream over the bytes, so each case can encode a value,
 * or forge bytes by hand, then read them back. The forged strokes follow a layout of a long nonce,
 * then medium, shape and radius bytes, an int colour and a short point count. The forged palettes
 * start with a slot count byte and use 9-byte slots of colour int, units int and level byte.
 */
package com.daldelin.artists.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

/** Wire values. */
class WireTest {
    /**
     * Lets a lambda throw IOException while writing, which a plain Consumer cannot.
     */
    interface Write {
        void to(DataOutputStream out) throws IOException;
    }

    static DataInputStream written(Write write) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write.to(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * A grid with the listed cells set to the colour at level 5.
     */
    private static byte[] face(int colour, int... cells) {
        byte[] grid = new byte[ChalkFace.BYTES];
        for (int cell : cells) ChalkFace.set(grid, cell, colour, 5);
        return grid;
    }

    @Test
    void valuesRoundTrip() throws IOException {
        UUID id = UUID.randomUUID();
        // Edge values: a negative nonce, radius 32, y 65535 filling a whole unsigned short, and
        // pressure 1.
        Stroke stroke = new Stroke(-5, Medium.CHARCOAL, BrushShape.KNIFE, 32, 0x80FF00FF,
                List.of(new StrokePoint(0, 65535, 1), new StrokePoint(7, 8)));
        // Six slots, a mix daub, and a colour int after them.
        PaletteState palette = new PaletteState(List.of(new PaletteState.Daub(0xFF0000FF, 10, 2), PaletteState.Daub.EMPTY,
                PaletteState.Daub.EMPTY, PaletteState.Daub.EMPTY, PaletteState.Daub.EMPTY, PaletteState.Daub.EMPTY),
                new PaletteState.Daub(0xFF00FF00, 3, 1), 0xFF123456);
        DataInputStream in = written(out -> {
            Wire.writeUuid(out, id);
            Wire.writeStroke(out, stroke);
            Wire.writePalette(out, palette);
        });
        assertEquals(id, Wire.readUuid(in));
        assertEquals(stroke, Wire.readStroke(in));
        assertEquals(palette, Wire.readPalette(in));
    }

    @Test
    void badStrokesAndPalettesAreRefused() throws IOException {
        assertThrows(IOException.class, () -> Wire.readStroke(written(out -> {
            out.writeLong(1);
            // One past the last medium index.
            out.writeByte(Medium.values().length);
            out.writeByte(0);
            out.writeByte(1);
            out.writeInt(0);
            out.writeShort(1);
        })), "unknown medium");
        // One point of 5 zero bytes follows, but the radius byte of 0 is refused on read.
        assertThrows(IOException.class, () -> Wire.readStroke(written(out -> {
            out.writeLong(1);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(0);
            out.writeShort(1);
            out.write(new byte[5]);
        })), "radius 0");
        assertThrows(IOException.class, () -> Wire.readPalette(written(out -> {
            // Six 9-byte slots follow, but the count says 5.
            out.writeByte(5);
            for (int i = 0; i < 6; i++) out.write(new byte[9]);
        })), "five slots");
        assertThrows(IOException.class, () -> Wire.readPalette(written(out -> {
            // One slot whose units int is -1.
            out.writeByte(6);
            out.writeInt(0);
            out.writeInt(-1);
            out.writeByte(0);
        })), "negative units");
    }

    @Test
    void chalkFacesTravelWideNarrowOrCleared() throws IOException {
        long pos = ChalkFace.pack(-3, 70, 12);
        byte[] red = face(ChalkFace.RED, 0, 17);
        byte[] yellow = face(ChalkFace.YELLOW, 255);
        // A face of all zero bytes.
        List<Wire.ChalkUpdate> faces = List.of(new Wire.ChalkUpdate(pos, 1, red), new Wire.ChalkUpdate(pos, 5, yellow),
                new Wire.ChalkUpdate(pos, 2, new byte[ChalkFace.BYTES]));

        // The wide form returns the data exactly, while the all-zero face arrives as a clear with
        // null data.
        List<Wire.ChalkUpdate> wide = Wire.readChalk(written(out -> Wire.writeChalk(out, faces, true)));
        assertArrayEquals(red, wide.get(0).data());
        assertEquals(5, wide.get(1).face());
        assertNull(wide.get(2).data(), "a cleared face carries no image");
        assertTrue(wide.get(2).clear());

        // The packed form keeps the position and the levels but narrows colours, RED to BLACK and
        // YELLOW to WHITE.
        List<Wire.ChalkUpdate> narrow = Wire.readChalkPacked(written(out -> Wire.writeChalkPacked(out, faces, false)));
        assertEquals(pos, narrow.get(0).pos());
        assertEquals(ChalkFace.BLACK, ChalkFace.color(narrow.get(0).data(), 17));
        assertEquals(ChalkFace.WHITE, ChalkFace.color(narrow.get(1).data(), 255));
        assertEquals(5, ChalkFace.level(narrow.get(1).data(), 255));
    }

    @Test
    void chalkPayloadBoundsAreEnforced() throws IOException {
        assertThrows(IOException.class, () -> Wire.readChalk(written(out -> {
            // One update whose face byte, 6, lies past the valid faces.
            out.writeShort(1);
            out.writeLong(0);
            out.writeByte(6);
        })), "face 6");
        byte[] raw = new byte[100];
        byte[] packed = Wire.deflate(raw);
        // inflate takes the exact length expected and a ceiling. Asking for 101 above a ceiling of
        // 100, or for more or fewer bytes than the stream holds, throws.
        assertArrayEquals(raw, Wire.inflate(packed, 100, 100));
        assertThrows(IOException.class, () -> Wire.inflate(packed, 101, 100), "over the ceiling");
        assertThrows(IOException.class, () -> Wire.inflate(packed, 101, 200), "stream ends early");
        assertThrows(IOException.class, () -> Wire.inflate(packed, 99, 200), "data left over");
        assertThrows(IOException.class, () -> Wire.inflate(new byte[]{1, 2, 3}, 10, 200), "not deflate");
        // For a stream made with a preset dictionary, the java.util.zip Inflater produces no
        // output until one is set, so the timeout makes sure inflate throws instead of waiting on
        // it.
        Deflater withDictionary = new Deflater();
        withDictionary.setDictionary(new byte[]{1, 2, 3});
        withDictionary.setInput(raw);
        withDictionary.finish();
        byte[] buffer = new byte[200];
        byte[] needsDictionary = Arrays.copyOf(buffer, withDictionary.deflate(buffer));
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IOException.class, () -> Wire.inflate(needsDictionary, 100, 200)), "preset dictionary");
    }
}
