/*
 * Turns the held chalk tool and the aimed block side into chalk strokes. Each frame sampleFrame
 * asks target for a hit, maps the hit point to a pixel index on that side, and joins it to the
 * previous pixel with line. It queues the unmasked cells in pending and shows a predicted face at
 * once through world.set and sync.predict. tick sends the queued pixels with network.sendChalk and
 * lets ChalkSync settle, and server answers come back through applyServerFace. The fields pos,
 * face, mode and tool identify the current stroke, and face -1 means there is none.
 */
package com.daldelin.artists.mod.chalk;

import com.daldelin.artists.common.ChalkCaseState;
import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.ChalkShape;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.Wire;
import com.daldelin.artists.mod.client.ClientToolRegistry;
import com.daldelin.artists.mod.client.DirectPaintingController;
import com.daldelin.artists.mod.net.ArtistsNetworkClient;
import com.daldelin.artists.mod.tablet.Tablet;
import com.daldelin.furniture.api.client.FurnitureClientApi;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class ChalkInput
{
    /**
     * Set by the constructor so the static helpers can reach the latest input; while it is null,
     * holdsCase and claimUse return false.
     */
    private static ChalkInput instance;

    private final ChalkWorld world;

    private final ArtistsNetworkClient network;

    /**
     * Upper-cased item id to tool byte. readTools replaces the whole map and reset empties it;
     * while it is empty toolOf recognises nothing.
     */
    private final Map<String, Integer> tools = new HashMap<>();

    private final ChalkSync sync;

    /**
     * Pixel indices (0 to 255 on the 16 by 16 face) drawn but not yet sent. Insertion order is
     * kept and a repeated cell is stored once.
     */
    private final Set<Integer> pending = new LinkedHashSet<>();

    /**
     * Face data as it was before the pending pixels; null when the face had no stored chalk.
     */
    private byte[] base;

    private boolean[] mask;

    /**
     * Written by target on each successful hit and read when a stroke starts.
     */
    private ChalkGeometry.Surface aimedSurface;

    /**
     * Packed block of the current stroke; only meaningful while face is 0 or more.
     */
    private long pos;

    private int face = -1;

    private int mode;

    private int tool;

    /**
     * Last sampled pixel, or -1 at stroke start; the next sample draws a line from it.
     */
    private int lastPixel = -1;

    public ChalkInput(ChalkWorld world, ArtistsNetworkClient network)
    {
        this.world = world;
        this.network = network;
        // Confirmed server data reaches the world only through applyServerFace, so a clear of the
        // face being drawn can also cancel the stroke.
        this.sync = new ChalkSync(this::applyServerFace);
        instance = this;
    }

    /**
     * Every entry is read into a separate map before the old one is cleared, so an IOException
     * part way through leaves the previous tools in place. With duplicate names the later entry
     * wins.
     */
    public void readTools(DataInputStream in) throws IOException
    {
        int count = in.readUnsignedShort();
        Map<String, Integer> incoming = new HashMap<>();

        for (int i = 0; i < count; i++)
        {
            incoming.put(in.readUTF().toUpperCase(Locale.ROOT), in.readUnsignedByte());
        }

        this.tools.clear();
        this.tools.putAll(incoming);
    }

    public void reset()
    {
        this.tools.clear();
        this.sync.clear();
        this.pending.clear();
        this.base = null;
        this.mask = null;
        this.aimedSurface = null;
        this.face = -1;
        this.lastPixel = -1;
    }

    /**
     * Returns -1 for a null or empty stack, an unknown item, or while no tools are known. A chalk
     * case resolves to the colour ChalkCaseState reports, and to -1 when that is ChalkFace.NONE.
     */
    private int toolOf(class_1799 stack)
    {
        if (stack != null && !stack.method_7960() && !this.tools.isEmpty())
        {
            Integer value = this.tools.get(ClientToolRegistry.toolItemId(stack));

            if (value == null)
            {
                return -1;
            }
            if (value != Protocol.CHALK_CASE_TOOL)
            {
                return value;
            }
            // 0xFF marks a chalk case; its tool is the colour it is drawing with.
            int color = ChalkCaseState.drawing(caseState(stack));

            return color == ChalkFace.NONE ? -1 : color;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Looks the item up with ClientToolRegistry.itemId rather than toolItemId, and only compares
     * the stored byte with the chalk case value.
     */
    public static boolean holdsCase(class_1799 stack)
    {
        ChalkInput input = instance;

        if (input != null && stack != null && !stack.method_7960())
        {
            Integer tool = input.tools.get(ClientToolRegistry.itemId(stack));

            return tool != null && tool == Protocol.CHALK_CASE_TOOL;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the int array under Protocol.CHALK_CASE_KEY from the nested PublicBukkitValues
     * compound. When the component or key is absent, raw stays null and ChalkCaseState.of decides
     * the result. The stack must not be null.
     */
    public static int[] caseState(class_1799 stack)
    {
        int[] raw = null;
        class_9279 data = stack.method_57824(class_9334.field_49628);

        if (data != null)
        {
            class_2487 pdc = data.method_57461().method_10562("PublicBukkitValues");

            if (pdc.method_10545(Protocol.CHALK_CASE_KEY))
            {
                raw = pdc.method_10561(Protocol.CHALK_CASE_KEY);
            }
        }

        return ChalkCaseState.of(raw, Integer.MAX_VALUE);
    }

    /**
     * True only when chalk is supported, the held item maps to a tool and target finds a usable
     * face. Calling target also updates aimedSurface.
     */
    public static boolean claimUse()
    {
        ChalkInput input = instance;

        if (input != null && input.network.chalkSupported())
        {
            class_310 client = class_310.method_1551();

            if (client.field_1724 != null && input.toolOf(client.field_1724.method_6047()) >= 0)
            {
                return input.target(client) != null;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Called once per frame. Any failed check ends the stroke, which sends what is pending first.
     */
    public void sampleFrame(class_310 client)
    {
        if (client.field_1724 == null || client.field_1687 == null || !this.network.chalkSupported())
        {
            return;
        }
        boolean pen = Tablet.penActive(client);

        // With client.field_1755 set, sampling goes on only while the tablet pen is active.
        if ((client.field_1755 != null && !pen) || !Tablet.held(client))
        {
            endStroke();
            return;
        }
        int held = toolOf(client.field_1724.method_6047());

        if (held < 0)
        {
            endStroke();
            return;
        }
        class_3965 hit = target(client);

        if (hit == null)
        {
            endStroke();
            return;
        }
        class_2338 block = hit.method_17777();
        int side = hit.method_17780().method_10146();
        class_243 point = hit.method_17784();
        // Hit point relative to the block corner, each axis clamped to 0..1 so rounding at an edge
        // cannot leave the face.
        int pixel = ChalkFace.pixel(side,
            Math.clamp(point.field_1352 - block.method_10263(), 0.0, 1.0),
            Math.clamp(point.field_1351 - block.method_10264(), 0.0, 1.0),
            Math.clamp(point.field_1350 - block.method_10260(), 0.0, 1.0));

        long packed = ChalkFace.pack(block.method_10263(), block.method_10264(), block.method_10260());
        // Tool 0 erases.
        int strokeMode = held == 0 ? Protocol.CHALK_ERASE : Protocol.CHALK_DRAW;

        // A change of block, side, erase or draw mode, or tool sends the old stroke and starts a
        // new one. aimedSurface was just set by the target call above.
        if (packed != this.pos || side != this.face || strokeMode != this.mode
            || held != this.tool)
        {
            flush();
            this.pos = packed;
            this.face = side;
            this.mode = strokeMode;
            this.tool = held;
            this.lastPixel = -1;
            this.base = this.world.data(this.pos, this.face);
            this.mask = this.aimedSurface.mask();
        }

        // Holding still on one pixel adds nothing and skips the prediction.
        if (pixel == this.lastPixel)
        {
            return;
        }
        // Erasing an empty face has nothing to change, so only the pixel is tracked. Drawing
        // starts from an all-zero face.
        if (this.base == null)
        {
            if (this.mode == Protocol.CHALK_ERASE)
            {
                this.lastPixel = pixel;
                return;
            }
            this.base = new byte[ChalkFace.BYTES];
        }

        // At stroke start the line runs from the pixel to itself, giving one cell.
        int[] cells = line(this.lastPixel < 0 ? pixel : this.lastPixel, pixel);
        for (int index : cells)
        {
            if (this.mask != null && !this.mask[index])
            {
                continue;
            }
            // Once the queue holds Protocol.MAX_CHALK_PIXELS cells it is sent in the middle of the
            // line, so one packet never carries more than that.
            if (this.pending.size() >= Protocol.MAX_CHALK_PIXELS)
            {
                flush();
            }
            this.pending.add(index);
        }

        this.lastPixel = pixel;
        // Shows base plus pending locally and pushes back the settle deadline so server answers
        // for this face wait.
        this.world.set(this.pos, this.face, predicted());
        this.sync.predict(this.pos, this.face, System.currentTimeMillis());
    }

    /**
     * Sends whatever the frames queued since the last tick. The drawing flag tells ChalkSync to
     * leave the active face alone while a stroke is going.
     */
    public void tick()
    {
        flush();
        this.sync.settle(System.currentTimeMillis(), this.pos, this.face, this.lastPixel >= 0);
    }

    public void serverUpdates(List<Wire.ChalkUpdate> updates)
    {
        class_638 level = class_310.method_1551().field_1687;

        if (level == null)
        {
            return;
        }
        // A chunk key carries cx in its low 32 bits and cz in its high 32 bits, as
        // ChalkSync.chunkKey packs them.
        this.sync.updates(updates,
            key -> level.method_2935().method_12123((int) key, (int) (key >> 32)),
            System.currentTimeMillis());
    }

    /**
     * When the server clears the face being drawn, the stroke is dropped so pending pixels and
     * base cannot repaint the cleared chalk.
     */
    private void applyServerFace(Wire.ChalkUpdate update)
    {
        if (update.pos() == this.pos && update.face() == this.face
            && ChalkFace.empty(update.data()))
        {
            cancelStroke();
        }
        this.world.set(update.pos(), update.face(), update.data());
    }

    public void chunkLoaded(int cx, int cz)
    {
        this.sync.chunkLoaded(cx, cz, System.currentTimeMillis());
    }

    public void chunkUnloaded(int cx, int cz)
    {
        this.sync.forgetChunk(cx, cz);
        // face >= 0 checks that a stroke exists, because pos is left stale after a cancel.
        if (this.face >= 0 && ChalkSync.chunkOf(this.pos) == ChalkSync.chunkKey(cx, cz))
        {
            cancelStroke();
        }
    }

    public void resetChunk(int cx, int cz)
    {
        // Also drops every stored face in the chunk, not just sync state.
        chunkUnloaded(cx, cz);
        this.world.evictChunk(cx, cz);
    }

    /**
     * Discards pending pixels without sending them. Setting face to -1 turns flush into a no-op
     * and forces the next sample to start a new stroke.
     */
    private void cancelStroke()
    {
        this.pending.clear();
        this.base = null;
        this.mask = null;
        this.aimedSurface = null;
        this.face = -1;
        this.lastPixel = -1;
    }

    /**
     * Works on a clone so base still holds the state before pending. The tool byte is the colour,
     * and the result is clipped to the surface mask when there is one.
     */
    private byte[] predicted()
    {
        byte[] data = this.base.clone();
        ChalkFace.stroke(data, this.pending.stream().mapToInt(Integer::intValue).toArray(),
            this.tool, this.mode == Protocol.CHALK_ERASE);

        ChalkShape.clip(data, this.mask);

        return data;
    }

    private void endStroke()
    {
        flush();
        cancelStroke();
    }

    /**
     * Does nothing without a stroke or queued pixels.
     */
    private void flush()
    {
        if (this.pending.isEmpty() || this.face < 0)
        {
            return;
        }
        byte[] next = predicted();
        int[] pixels = this.pending.stream().mapToInt(Integer::intValue).toArray();

        this.pending.clear();
        // The sent result becomes the new base, so later predictions build on pixels already sent.
        this.base = next;
        this.network.sendChalk(this.pos, this.face, this.mode, pixels);
        this.sync.sent(this.pos, this.face, System.currentTimeMillis());
    }

    /**
     * Returns the hit only when it can be chalked, and records its surface in aimedSurface.
     */
    private class_3965 target(class_310 client)
    {
        class_239 aimed = Tablet.penActive(client)
            ? penHit(client)
            : client.field_1765;

        // Anything other than a block hit is ignored.
        if (!(aimed instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332)
        {
            return null;
        }
        DirectPaintingController painting = DirectPaintingController.current();

        // Chalk gives way while DirectPaintingController shows a preview or palette hover.
        if (painting != null && (painting.preview() != null || painting.paletteHover() != null))
        {
            return null;
        }
        class_2338 block = hit.method_17777();
        class_2350 side = hit.method_17780();
        class_2680 state = client.field_1687.method_8320(block);
        ChalkGeometry.Surface surface = ChalkGeometry.surface(client.field_1687, block, state,
            side.method_10146(), this.network.shapedChalkSupported());

        if (surface == null)
        {
            return null;
        }
        // On a shaped surface the hit pixel must lie inside the mask.
        if (surface.mask() != null)
        {
            class_243 at = hit.method_17784();
            int pixel = ChalkFace.pixel(side.method_10146(),
                Math.clamp(at.field_1352 - block.method_10263(), 0.0, 1.0),
                Math.clamp(at.field_1351 - block.method_10264(), 0.0, 1.0),
                Math.clamp(at.field_1350 - block.method_10260(), 0.0, 1.0));
            if (!surface.mask()[pixel])
            {
                return null;
            }
        }
        // Rejects blocks equal to class_2246.field_10179 and those for which state.method_26196
        // returns a value.
        if (state.method_27852(class_2246.field_10179) || state.method_26196(client.field_1687, block) != null)
        {
            return null;
        }

        // Distance from the eye to the hit point, limited to ChalkFace.REACH.
        class_243 eye = client.field_1724.method_33571();
        double distance = eye.method_1022(hit.method_17784());

        if (distance > ChalkFace.REACH)
        {
            return null;
        }
        // Casts a unit-length ray toward the hit, as far as the hit. Furniture more than 0.001
        // nearer blocks the chalk, and the margin keeps equal distances from counting.
        FurnitureClientApi.FurnitureRayHit blocker = FurnitureClientApi.nearestFurnitureHit(
            eye, hit.method_17784().method_1020(eye).method_1029(), distance, Long.MIN_VALUE, -1);
        if (blocker != null && blocker.distance() < distance - 0.001)
        {
            return null;
        }

        this.aimedSurface = surface;
        return hit;
    }

    /**
     * Casts a 7-block ray from the camera position along the tablet pen direction; returns null
     * when Tablet gives no direction.
     */
    private static class_239 penHit(class_310 client)
    {
        class_243 direction = Tablet.rayDirection(client);

        if (direction == null)
        {
            return null;
        }
        class_243 origin = client.field_1773.method_19418().method_19326();

        return client.field_1687.method_17742(new class_3959(origin,
            origin.method_1019(direction.method_1021(7.0)),
            class_3959.class_3960.field_17559, class_3959.class_242.field_1348, client.field_1724));
    }

    /**
     * Bresenham line on the 16 by 16 grid, where x is the low 4 bits of an index and y the rest.
     * Example: from 0 (0,0) to 35 (3,2) gives dx 3, dy -2, n 4 and the cells 0, 17, 18, 35. When
     * from equals to, only that cell is returned.
     */
    static int[] line(int from, int to)
    {
        int x0 = from & 15;
        int y0 = from >> 4;
        int x1 = to & 15;
        int y1 = to >> 4;

        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int n = Math.max(dx, -dy) + 1;

        int i = 0;
        int[] result = new int[n];

        while (true)
        {
            result[i++] = y0 * 16 + x0;
            if (x0 == x1 && y0 == y1)
            {
                return i == n ? result : Arrays.copyOf(result, i);
            }
            int e2 = 2 * err;
            if (e2 >= dy)
            {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx)
            {
                err += dx;
                y0 += sy;
            }
        }
    }
}
