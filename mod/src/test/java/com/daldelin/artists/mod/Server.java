/*
 * Drives the mod from the server's side. Each S2C helper builds a message as an opcode byte
 * followed by a body written by a Body lambda, and delivers it to the host as an ArtistsPayload.
 * sent, opcodes and clearSent read back what the mod sent, so the tests alternate between sending
 * and checking. Mount describes one canvas and computes world points on its face and palette
 * through the mod's geometry classes. start must come first: it loads the mod, joins the player at
 * X, Y, Z and loads chunk 0, 0, where the tests' Mount.at(0, 64, 3) lies.
 */
package com.daldelin.artists.mod;

import com.daldelin.artists.common.BrushShape;
import com.daldelin.artists.common.CanvasSize;
import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.LayerPayloadCodec;
import com.daldelin.artists.common.Medium;
import com.daldelin.artists.common.PaintingLayers;
import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.Stroke;
import com.daldelin.artists.common.Wire;
import com.daldelin.artists.mod.client.ClientMount;
import com.daldelin.artists.mod.net.ArtistsPayload;
import com.daldelin.artists.mod.render.CanvasGeometry;
import com.daldelin.artists.mod.render.PaletteGeometry;
import com.daldelin.artists.mod.render.PaletteLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Vector3f;

import standin.Host;

/** Plays the server plugin around a session on the stand-in host: its messages, and what the mod sent it. */
public final class Server {
    /** Where the player stands; canvases stand north of it, chalked blocks south. */
    public static final double X = 0.5, Y = 64, Z = 5.5;

    /**
     * Writes a message body only; message puts the opcode byte in front.
     */
    public interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** A canvas mount as the server announces it. */
    public record Mount(UUID id, int x, int y, int z, int rotation, boolean decor, CanvasSize size, int revision, boolean baked) {
        /**
         * A random id, rotation 0, not decor, small square, revision 0 and unbaked.
         */
        public static Mount at(int x, int y, int z) {
            return new Mount(UUID.randomUUID(), x, y, z, 0, false, CanvasSize.SMALL_SQUARE, 0, false);
        }

        public long pos() {
            // The same packed long goes on the wire in write and is what PaintTest compares with
            // FurnitureTarget.pos.
            return ChalkFace.pack(x, y, z);
        }

        public ClientMount client() {
            // The two zero bytes match the two zero bytes that write sends after the rotation
            // byte.
            return new ClientMount(id, pos(), (byte) rotation, (byte) 0, (byte) 0, size, revision, baked, decor);
        }

        /** A point on the canvas face, u and v from its top-left corner, in world space. */
        public Vector3f canvas(float u, float v) {
            // Interpolates inside the bounds on the z0 plane, x rightward from x0 by u and y
            // downward from y1 by v, then maps the point into the world; u = v = 0 gives (x0, y1,
            // z0).
            CanvasGeometry.Bounds b = CanvasGeometry.bounds(client());
            return CanvasGeometry.transform(client(), 0, 0, 0).transformPosition(
                    new Vector3f(b.x0() + (b.x1() - b.x0()) * u, b.y1() - (b.y1() - b.y0()) * v, b.z0()));
        }

        /** The centre of a palette slot (0-5), the mix cell (6) or the board's front (7), just above the board. */
        public Vector3f palette(int target) {
            PaletteLayout l = PaletteLayout.INSTANCE;
            // Slots 0 to 5 use their stored x and z, target 6 the mix cell, and target 7 the
            // board's middle in x, 0.075 short of boardZ1 in z.
            float x = target < 6 ? l.slots[target][0] : target == 6 ? l.mixX : (l.boardX0 + l.boardX1) / 2;
            float z = target < 6 ? l.slots[target][2] : target == 6 ? l.mixZ : l.boardZ1 - 0.075f;
            // Raised 0.009375 above the board's top so the point lies just over its surface.
            return PaletteGeometry.transform(client(), 0, 0, 0).transformPosition(new Vector3f(x, l.topY + 0.009375f, z));
        }

        void write(DataOutputStream out) throws IOException {
            Wire.writeUuid(out, id);
            out.writeLong(pos());
            // Rotation shares its byte with the decor flag at 0x40, so a rotation of 0x40 or more
            // would collide with that flag.
            out.writeByte(rotation | (decor ? 0x40 : 0));
            out.writeByte(0);
            out.writeByte(0);
            // The size goes out as its enum ordinal, so reordering CanvasSize changes the value on
            // the wire.
            out.writeByte(size.ordinal());
            out.writeInt(revision);
            out.writeBoolean(baked);
        }
    }

    public final Host host;

    private Server(Host host) {
        this.host = host;
    }

    /** A fresh client with the mod loaded from fabric.mod.json, joined at (X, Y, Z) with its chunk loaded. */
    public static Server start() {
        Host host = Host.start().load();
        host.join(X, Y, Z, 0, 0);
        host.loadChunk(0, 0);
        return new Server(host);
    }

    public class_310 client() {
        return host.client;
    }

    public class_746 player() {
        return host.client.field_1724;
    }

    // ---- messages to the client ----

    public static byte[] message(int opcode, Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Any IOException from the body is rethrown unchecked, so test code calling message and
        // send need not declare it.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(opcode);
            body.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public void send(byte[] message) {
        // The raw bytes, opcode first, are handed to the host as a payload the client receives.
        host.deliver(new ArtistsPayload(message));
    }

    public void send(int opcode, Body body) {
        send(message(opcode, body));
    }

    /** Registry 33 with tools named id, each {medium, shape, radius, colour}. */
    public void registry(int version, Object... tools) {
        // Arguments alternate name and int[]; the short is the pair count, and medium, shape and
        // radius each go out as a single byte. With no tools, registry(8) sends the version and a
        // zero count, as HandshakeTest uses it.
        send(Protocol.S2C_REGISTRY, out -> {
            out.writeInt(version);
            out.writeShort(tools.length / 2);
            for (int i = 0; i < tools.length; i += 2) {
                int[] tool = (int[]) tools[i + 1];
                out.writeUTF((String) tools[i]);
                out.writeByte(tool[0]);
                out.writeByte(tool[1]);
                out.writeByte(tool[2]);
                out.writeInt(tool[3]);
            }
        });
    }

    /** A registry with one pencil named PENCIL, round, radius 2, dark grey. */
    public void pencil() {
        registry(Protocol.VERSION, "pencil", new int[]{Medium.PENCIL.ordinal(), BrushShape.ROUND.ordinal(), 2, 0xFF202020});
    }

    public void features(int bits) {
        send(Protocol.S2C_FEATURES, out -> out.writeInt(bits));
    }

    public void chunk(int cx, int cz, Mount... mounts) {
        send(Protocol.S2C_CHUNK, out -> {
            out.writeInt(cx);
            out.writeInt(cz);
            // A short mount count, then each mount in the layout of Mount.write.
            out.writeShort(mounts.length);
            for (Mount mount : mounts) mount.write(out);
        });
    }

    public void mount(Mount mount) {
        send(Protocol.S2C_MOUNT, mount::write);
    }

    public void unmount(UUID id) {
        send(Protocol.S2C_UNMOUNT, out -> {
            Wire.writeUuid(out, id);
            // The long after the id is always 0 here.
            out.writeLong(0);
        });
    }

    /** The snapshot 37 as its fragments, each a message. */
    public static List<byte[]> snapshot(UUID id, int revision, boolean baked, PaintingLayers layers) {
        byte[] payload;
        try {
            payload = LayerPayloadCodec.encode(layers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Ceiling division: a payload one byte over two full parts gives 3 fragments, and an exact
        // multiple gives no empty trailing fragment.
        int count = (payload.length + Protocol.SNAPSHOT_PART_BYTES - 1) / Protocol.SNAPSHOT_PART_BYTES;
        List<byte[]> parts = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            int from = index * Protocol.SNAPSHOT_PART_BYTES;
            byte[] part = Arrays.copyOfRange(payload, from, Math.min(payload.length, from + Protocol.SNAPSHOT_PART_BYTES));
            // Copies the loop index into an effectively final local so the lambda can capture it.
            int i = index;
            // Each fragment repeats id, revision, baked flag and total payload length, then its
            // index, the fragment count and its own byte length before its bytes.
            parts.add(message(Protocol.S2C_SNAPSHOT, out -> {
                Wire.writeUuid(out, id);
                out.writeInt(revision);
                out.writeBoolean(baked);
                out.writeInt(payload.length);
                out.writeShort(i);
                out.writeShort(count);
                out.writeInt(part.length);
                out.write(part);
            }));
        }
        return parts;
    }

    public void image(UUID id, int revision, PaintingLayers layers) {
        for (byte[] part : snapshot(id, revision, false, layers)) send(part);
    }

    public void open(UUID id, int revision, boolean editable) {
        send(Protocol.S2C_OPEN, out -> {
            Wire.writeUuid(out, id);
            out.writeInt(revision);
            out.writeBoolean(editable);
            // Owner, title and the third string are fixed; no assertion in these tests reads them.
            out.writeUTF("owner");
            out.writeUTF("title");
            out.writeUTF("");
        });
    }

    public void accepted(UUID id, int revision, Stroke stroke) {
        send(Protocol.S2C_STROKE_ACCEPTED, out -> {
            Wire.writeUuid(out, id);
            out.writeInt(revision);
            // The whole stroke is echoed through Wire.writeStroke, which is why PaintTest rebuilds
            // complete Stroke objects from the sent messages.
            Wire.writeStroke(out, stroke);
        });
    }

    public void rejected(UUID id, long nonce, String text) {
        send(Protocol.S2C_STROKE_REJECTED, out -> {
            Wire.writeUuid(out, id);
            out.writeLong(nonce);
            out.writeUTF(text);
        });
    }

    public void status(String text) {
        send(Protocol.S2C_STATUS, out -> out.writeUTF(text));
    }

    public void palette(UUID id, PaletteState state) {
        send(Protocol.S2C_PALETTE, out -> {
            Wire.writeUuid(out, id);
            Wire.writePalette(out, state);
        });
    }

    public void imageStatus(UUID id, int status, int retryAfter) {
        send(Protocol.S2C_IMAGE_STATUS, out -> {
            Wire.writeUuid(out, id);
            out.writeByte(status);
            // ImageTest treats this value as milliseconds: 600 here, then a 700 ms sleep before
            // the request comes again.
            out.writeInt(retryAfter);
        });
    }

    /** Chalk tools 45: names, each with its tool byte. */
    public void chalkTools(Object... tools) {
        // Arguments alternate name and Integer tool byte; the short is the pair count.
        send(Protocol.S2C_CHALK_TOOLS, out -> {
            out.writeShort(tools.length / 2);
            for (int i = 0; i < tools.length; i += 2) {
                out.writeUTF((String) tools[i]);
                out.writeByte((Integer) tools[i + 1]);
            }
        });
    }

    public void chalk(Wire.ChalkUpdate... faces) {
        send(Protocol.S2C_CHALK, out -> Wire.writeChalkPacked(out, List.of(faces), true));
    }

    public void chalkReset(int cx, int cz) {
        send(Protocol.S2C_CHALK_CHUNK_RESET, out -> {
            out.writeInt(cx);
            out.writeInt(cz);
        });
    }

    // ---- what the client sent ----

    /** The bodies (opcode dropped) of every message with this opcode sent since the last clear. */
    public List<DataInputStream> sent(int opcode) {
        List<DataInputStream> bodies = new ArrayList<>();
        for (ClientPlayNetworking.Sent sent : host.sent()) {
            byte[] bytes = sent.bytes();
            // Compares the first byte unsigned, so opcodes above 127 still match, and the stream
            // starts after it.
            if ((bytes[0] & 0xFF) == opcode) bodies.add(new DataInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 1)));
        }
        return bodies;
    }

    /** The opcodes sent since the last clear, in order. */
    public List<Integer> opcodes() {
        // The first byte of each message, unsigned, in the order they were sent.
        return host.sent().stream().map(sent -> sent.bytes()[0] & 0xFF).toList();
    }

    public void clearSent() {
        // Empties the log that both sent and opcodes read.
        host.sent().clear();
    }

    // ---- the player's items ----

    /** An item whose custom data carries the given top-level id and public values (key, value pairs). */
    public static class_1799 item(String id, Object... values) {
        // The id goes under MMOITEMS_ITEM_ID; each pair goes into the nested PublicBukkitValues
        // compound, with Integer, String and int[] given typed puts and any other value put as a
        // tag, such as the brush list.
        class_2487 custom = new class_2487();
        if (id != null) custom.method_10582("MMOITEMS_ITEM_ID", id);
        class_2487 pdc = new class_2487();
        for (int i = 0; i < values.length; i += 2) {
            String key = (String) values[i];
            Object value = values[i + 1];
            if (value instanceof Integer number) pdc.method_10569(key, number);
            else if (value instanceof String text) pdc.method_10582(key, text);
            else if (value instanceof int[] array) pdc.method_10539(key, array);
            else pdc.method_10566(key, value);
        }
        custom.method_10566("PublicBukkitValues", pdc);
        // The item's own name is the lowercased id, or item when there is none; ItemTooltipTest
        // reads it as the tooltip's first line.
        class_1799 stack = new class_1799(new class_1792(id == null ? "item" : id.toLowerCase()));
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(custom));
        return stack;
    }

    public void lookAt(Vector3f point) {
        host.lookAt(point.x, point.y, point.z);
    }

    /** The vertices of one frame drawn on layers of this kind ("lines", "entity_cutout_no_cull", ...) and texture. */
    public List<Host.Vertex> frame(String layer, class_2960 texture) {
        // A null texture accepts any texture on the named layer.
        return host.frame().stream().filter(v -> v.layer.name().equals(layer)
                && (texture == null || texture.equals(v.layer.texture()))).toList();
    }

    public void hold(class_1799 stack) {
        host.hold(stack);
    }

    /** Holds or releases the use key (the right mouse button). */
    public void use(boolean down) {
        host.mouse(1, down);
    }
}
