/*
 * Encodes and decodes UUIDs, brush strokes, palette state and chalk-face updates as fixed-layout
 * big-endian fields on DataOutput/DataInput. Each reader mirrors its writer field by field, so any
 * change to one side's order or widths must be made on the other too. Chalk updates go either raw
 * or inside a deflate envelope: the packed writer serializes into a memory buffer and compresses
 * it, and the packed reader inflates into an exactly sized array, parses it and rejects leftover
 * bytes. Readers check counts, enum indexes and ranges, and report every bad input as an
 * IOException.
 */
package com.daldelin.artists.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Byte-level codecs for canonical artists-specific wire values.
 */
public final class Wire {
	/**
	 * Flag bits OR'd into the chalk face byte; they sit above the low six bits that hold the face
	 * index, so face numbers must stay below 64.
	 */
	private static final int CHALK_WIDE = 0x40;
	private static final int CHALK_CLEAR = 0x80;

	private Wire() {
	}

	public static void writeUuid(DataOutput out, UUID id) throws IOException {
		out.writeLong(id.getMostSignificantBits());
		out.writeLong(id.getLeastSignificantBits());
	}

	public static UUID readUuid(DataInput in) throws IOException {
		return new UUID(in.readLong(), in.readLong());
	}

	/**
	 * Radius and the medium and shape ordinals keep only their low 8 bits, and point coordinates
	 * only their low 16, because readStroke reads all of them back unsigned.
	 */
	public static void writeStroke(DataOutput out, Stroke stroke) throws IOException {
		out.writeLong(stroke.nonce());
		out.writeByte(stroke.medium().ordinal());
		out.writeByte(stroke.shape().ordinal());
		out.writeByte(stroke.radius());
		out.writeInt(stroke.argb());
		out.writeShort(stroke.points().size());
		for (StrokePoint point : stroke.points()) {
			out.writeShort(point.x());
			out.writeShort(point.y());
			out.writeByte(point.pressure());
		}
	}

	public static void writePalette(DataOutput out, PaletteState state) throws IOException {
		// A null state is written as EMPTY, so readPalette always returns a real object and never
		// null.
		PaletteState value = state == null ? PaletteState.EMPTY : state;
		out.writeByte(value.slots().size());
		for (PaletteState.Daub daub : value.slots()) writeDaub(out, daub);
		writeDaub(out, value.mix());
		out.writeInt(value.streakArgb());
	}

	public static PaletteState readPalette(DataInput in) throws IOException {
		int count = in.readUnsignedByte();
		// Only exactly SLOTS entries are accepted, so a writer with a different slot count
		// produces data this reader refuses.
		if (count != PaletteState.SLOTS) throw new IOException("invalid palette");
		List<PaletteState.Daub> slots = new ArrayList<>(count);
		for (int i = 0; i < count; i++) slots.add(readDaub(in));
		PaletteState.Daub mix = readDaub(in);
		return new PaletteState(slots, mix, in.readInt());
	}

	private static void writeDaub(DataOutput out, PaletteState.Daub daub) throws IOException {
		out.writeInt(daub.argb());
		out.writeInt(daub.units());
		out.writeByte(daub.level());
	}

	private static PaletteState.Daub readDaub(DataInput in) throws IOException {
		int argb = in.readInt();
		int units = in.readInt();
		int level = in.readUnsignedByte();
		// Units must lie in 0..1,000,000; level arrives unsigned (0..255) and is then capped at
		// MAX_LEVEL.
		if (units < 0 || units > 1000000 || level > PaletteState.MAX_LEVEL) throw new IOException("invalid daub");
		return new PaletteState.Daub(argb, units, level);
	}

	/** A single blackboard face update at a block position; empty data means the face is cleared. */
	public record ChalkUpdate(long pos, int face, byte[] data) {
		public boolean clear() {
			return ChalkFace.empty(data);
		}
	}

	/** Writes chalk faces as [short count] then, per face, [long pos][byte face|flags] followed by
	 *  the 256-byte image (flag 0x40) or its 128-byte narrow form; flag 0x80 marks a cleared face
	 *  that carries no image. */
	public static void writeChalk(DataOutput out, List<ChalkUpdate> faces, boolean wide) throws IOException {
		out.writeShort(faces.size());
		for (ChalkUpdate face : faces) {
			out.writeLong(face.pos());
			boolean clear = face.clear();
			// The clear flag wins over the wide flag, so a cleared face never carries 0x40; for
			// example face 3 sent wide and not cleared gives the byte 0x43.
			out.writeByte(face.face() | (clear ? CHALK_CLEAR : wide ? CHALK_WIDE : 0));
			if (clear) continue;
			if (wide) out.write(face.data(), 0, ChalkFace.BYTES);
			else out.write(ChalkFace.narrow(face.data()), 0, ChalkFace.NARROW_BYTES);
		}
	}

	public static List<ChalkUpdate> readChalk(DataInput in) throws IOException {
		int count = in.readUnsignedShort();
		// The cap is 65536 / 16 = 4096 faces per update.
		if (count > 65536 / 16) throw new IOException("too many chalk faces");
		List<ChalkUpdate> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			long pos = in.readLong();
			int flags = in.readUnsignedByte();
			int face = flags & 0x3f;
			if (face >= ChalkFace.FACES) throw new IOException("invalid chalk face");
			byte[] data = null;
			if ((flags & CHALK_CLEAR) == 0) {
				data = new byte[(flags & CHALK_WIDE) != 0 ? ChalkFace.BYTES : ChalkFace.NARROW_BYTES];
				in.readFully(data);
				// Narrow images are widened here, so every non-clear entry returned holds the
				// full-size image whichever form was sent.
				if ((flags & CHALK_WIDE) == 0) data = ChalkFace.widen(data);
			}
			result.add(new ChalkUpdate(pos, face, data));
		}
		return result;
	}

	/** Packages a chalk update set as [int raw length][int packed length][deflate(chalk faces)]. */
	public static void writeChalkPacked(DataOutput out, List<ChalkUpdate> faces, boolean wide) throws IOException {
		// The capacity is only a sizing hint; the stream grows if the estimate is short.
		ByteArrayOutputStream raw = new ByteArrayOutputStream(faces.size() * (wide ? 256 + 10 : 128 + 10) + 2);
		writeChalk(new DataOutputStream(raw), faces, wide);
		byte[] packed = deflate(raw.toByteArray());
		// The uncompressed length goes first so the reader can allocate the exact output array and
		// check it against its limit before inflating.
		out.writeInt(raw.size());
		out.writeInt(packed.length);
		out.write(packed);
	}

	public static List<ChalkUpdate> readChalkPacked(DataInput in) throws IOException {
		int size = in.readInt();
		int length = in.readInt();
		if (length < 0 || length > Protocol.MAX_PACKET_BYTES) throw new IOException("chalk packet length");
		byte[] packed = new byte[length];
		in.readFully(packed);
		// The limit is 2 + 4096 * (9 + 256) = 1,085,442 bytes: the count short plus the face cap
		// times pos, flag byte and wide image.
		byte[] raw = inflate(packed, size, 2 + 65536 / 16 * (9 + 256));
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(raw));
		List<ChalkUpdate> faces = readChalk(body);
		// After parsing, the payload must be used up exactly; any bytes left over fail the read.
		if (body.available() != 0) throw new IOException("chalk payload trailing bytes");
		return faces;
	}

	public static byte[] deflate(byte[] raw) {
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try {
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 16);
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
			return out.toByteArray();
		} finally {
			// end() in finally frees the deflater's native memory even when compression throws.
			deflater.end();
		}
	}

	public static byte[] inflate(byte[] packed, int size, int max) throws IOException {
		if (size < 0 || size > max) throw new IOException("chalk payload too large");
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(packed);
			byte[] raw = new byte[size];
			int done = 0;
			while (done < size) {
				int n = inflater.inflate(raw, done, size - done);
				// Without this break, a stream that ends early or asks for a preset dictionary would
				// spin forever returning zero bytes.
				if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break;
				done += n;
			}
			// Requiring finished() as well as a full buffer also rejects streams that hold more
			// data than the declared size.
			if (done != size || !inflater.finished()) throw new IOException("chalk payload truncated");
			return raw;
		} catch (DataFormatException e) {
			throw new IOException("chalk payload corrupt", e);
		} finally {
			inflater.end();
		}
	}

	public static Stroke readStroke(DataInput in) throws IOException {
		long nonce = in.readLong();
		int medium = in.readUnsignedByte();
		int shape = in.readUnsignedByte();
		int radius = in.readUnsignedByte();
		int argb = in.readInt();
		int count = in.readUnsignedShort();
		// All header checks run before the point list is allocated, so a bad count never sizes an
		// allocation.
		if (medium >= Medium.values().length || shape >= BrushShape.values().length || count < 1 || count > Protocol.MAX_STROKE_POINTS) {
			throw new IOException("invalid stroke");
		}
		List<StrokePoint> points = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			points.add(new StrokePoint(in.readUnsignedShort(), in.readUnsignedShort(), StrokePoint.pressureOf(in.readUnsignedByte())));
		}
		// Argument errors raised by the Stroke constructor become IOException, so callers handle
		// one failure type for all bad input.
		try {
			return new Stroke(nonce, Medium.values()[medium], BrushShape.values()[shape], radius, argb, points);
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid stroke", e);
		}
	}

}
