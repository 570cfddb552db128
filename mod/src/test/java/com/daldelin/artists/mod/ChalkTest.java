/*
 * Tests chalk drawing on a client session: chalker() sets up the tools and a stone block, aim()
 * points at one cell and runs a tick and a frame, and sent() decodes each C2S_CHALK message as
 * "x,y,z face mode: cells". The tests check that marks show before any reply and are joined into
 * lines, that some blocks take none, that slabs need the shaped feature, that a vanished canvas
 * leaves no hold on chalk, and that server faces wait for their chunk and for a predicted face to
 * settle.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.Wire;
import com.daldelin.artists.mod.Server.Mount;
import com.daldelin.furniture.api.client.FurnitureClientApi;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_238;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_265;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Drawing chalk on block faces, predicted at once and reconciled with the server. */
class ChalkTest {
    static final class_2680 STONE = class_2246.field_10340.method_9564();
    /**
     * A stone state whose only collision box is the lower half, so it is not a full cube and only
     * the shaped path can take chalk.
     */
    static final class_2680 SLAB = new class_2680(class_2246.field_10340, new class_265(List.of(new class_238(0, 0, 0, 1, 0.5, 1))));
    /**
     * Face 2 is north in ChalkFace's order: down, up, north, south, west, east.
     */
    static final int NORTH = 2;

    /** A session with the chalk tools, holding white chalk, a stone block south of the player. */
    static Server chalker(int features) {
        Server server = Server.start();
        server.features(Protocol.FEATURE_CHALK | features);
        server.chalkTools("chalk_white", ChalkFace.WHITE, "eraser", 0, "chalk_case", 0xFF);
        server.hold(Server.item("CHALK_WHITE"));
        // The stone at z 7 is the default target, its north face toward the player.
        server.host.setBlock(0, 64, 7, STONE);
        return server;
    }

    /** Aims at a cell of a block face and lets a tick (the crosshair) and a frame (the sample) pass. */
    static void aim(Server server, int x, int y, int z, int face, int cell) {
        // The point of the cell on the face in block space; the last argument shifts it by a
        // depth, as -0.5 does for a slab top.
        double[] at = ChalkFace.surface(face, cell, 0);
        server.host.lookAt(x + at[0], y + at[1], z + at[2]);
        // The tick updates the crosshair target and the frame takes the sample; a sample needs
        // both.
        server.host.tick();
        server.host.frame();
    }

    /** The chalk messages sent (C2S 8) as "x,y,z face mode: cells". */
    static List<String> sent(Server server) throws IOException {
        List<String> out = new ArrayList<>();
        for (DataInputStream in : server.sent(Protocol.C2S_CHALK)) {
            // Each message is the packed position, a face byte, a mode byte, an unsigned short
            // count and that many cell bytes.
            long pos = in.readLong();
            StringBuilder line = new StringBuilder(ChalkFace.x(pos) + "," + ChalkFace.y(pos) + "," + ChalkFace.z(pos)
                    + " " + in.readUnsignedByte() + " " + in.readUnsignedByte() + ":");
            for (int i = in.readUnsignedShort(); i > 0; i--) line.append(' ').append(in.readUnsignedByte());
            out.add(line.toString());
        }
        return out;
    }

    static List<Host.Vertex> chalkQuads(Server server) {
        return server.frame("entity_translucent", null);
    }

    /** The first atlas page: the first face drawn takes texels (1..16, 1..16). */
    static class_1011 atlas(Server server) {
        return ((class_1043) server.client().method_1531().method_4619(class_2960.method_60655("votiveartists", "chalk/page_0"))).method_4525();
    }

    @Test
    void chalkShowsAtOnceAndIsSentAsTheCellsAimedAt() throws IOException {
        Server server = chalker(0);
        server.use(true);
        aim(server, 0, 64, 7, NORTH, 136);
        // The quads appear straight after the frame, before the tick that sends the message and
        // before any server answer.
        assertEquals(4, chalkQuads(server).size(), "drawn before any answer");
        server.host.tick();
        assertEquals(List.of("0,64,7 2 0: 136"), sent(server));

        aim(server, 0, 64, 7, NORTH, 140);
        server.host.tick();
        // The new sample at 140 is joined to the last one at 136, so the message repeats 136 and
        // fills every cell between.
        assertEquals("0,64,7 2 0: 136 137 138 139 140", sent(server).getLast(), "a line joins the samples");

        server.hold(Server.item("ERASER"));
        server.host.frame();
        server.host.tick();
        // With use still held, switching to the eraser sends mode 1 at the current cell 140.
        assertEquals("0,64,7 2 1: 140", sent(server).getLast(), "the eraser's mode");
    }

    @Test
    void noteBlocksBlocksWithScreensAndFacesBehindFurnitureAreNotDrawnOn() throws IOException {
        Server server = chalker(0);
        // A note block, then a block with a screen, then stone behind a furniture piece at z 6.5
        // to 6.9: no sample may be sent.
        server.host.setBlock(0, 64, 7, class_2246.field_10179.method_9564());
        server.use(true);
        aim(server, 0, 64, 7, NORTH, 136);
        server.host.setBlock(0, 64, 7, class_2246.field_10034.method_9564());
        aim(server, 0, 64, 7, NORTH, 137);
        server.host.setBlock(0, 64, 7, STONE);
        FurnitureClientApi.addPiece(0, 0, new class_238(0, 64, 6.5, 1, 65, 6.9));
        aim(server, 0, 64, 7, NORTH, 138);
        server.host.tick();
        assertEquals(List.of(), sent(server));
    }

    @Test
    void shapedFacesNeedTheServersFeature() throws IOException {
        // Without FEATURE_SHAPED_CHALK the slab top sends nothing; with it cell 136 on face 1 is
        // sent for 0,64,6.
        for (int features : new int[]{0, Protocol.FEATURE_SHAPED_CHALK}) {
            Server server = chalker(features);
            server.host.setBlock(0, 64, 6, SLAB);
            server.use(true);
            // Depth -0.5 puts the aim on the slab's top at y 64.5.
            double[] at = ChalkFace.surface(1, 136, -0.5);
            server.host.lookAt(at[0], 64 + at[1], 6 + at[2]);
            server.host.tick();
            server.host.frame();
            server.host.tick();
            assertEquals(features == 0 ? List.of() : List.of("0,64,6 1 0: 136"), sent(server));
        }
    }

    @Test
    void aBrushAimedAtTheLastCanvasLeavesNoHoldOnChalkOnceTheCanvasGoes() throws IOException {
        // A pencil is aimed at the canvas so it is the last canvas aimed at; the canvas is then
        // removed by unmount or by unloading its chunk, and chalk must still send its cell.
        for (boolean unload : new boolean[]{false, true}) {
            Server server = chalker(0);
            server.pencil();
            server.host.loadChunk(-1, 0);
            Mount canvas = Mount.at(-1, 64, 3);
            server.chunk(-1, 0, canvas);
            server.hold(Server.item("PENCIL"));
            server.lookAt(canvas.canvas(0.5f, 0.5f));
            server.host.frame();
            if (unload) server.host.unloadChunk(-1, 0);
            else server.unmount(canvas.id());
            server.hold(Server.item("CHALK_WHITE"));
            server.use(true);
            aim(server, 0, 64, 7, NORTH, 136);
            server.host.tick();
            assertEquals(List.of("0,64,7 2 0: 136"), sent(server), unload ? "after its chunk unloads" : "after an unmount");
        }
    }

    @Test
    void serverFacesWaitForTheirChunkAndForAPredictedFaceToSettle() throws Exception {
        Server server = chalker(0);
        byte[] red = new byte[ChalkFace.BYTES];
        ChalkFace.set(red, 0, ChalkFace.RED, 7);
        // The face at x 16 lies in chunk 1,0, not yet loaded, so its update is held until
        // loadChunk.
        server.host.setBlock(16, 64, 7, STONE);
        server.chalk(new Wire.ChalkUpdate(ChalkFace.pack(16, 64, 7), NORTH, red));
        assertEquals(0, chalkQuads(server).size(), "held while its chunk is not loaded");
        server.host.loadChunk(1, 0);
        assertEquals(4, chalkQuads(server).size());

        server.use(true);
        aim(server, 0, 64, 7, NORTH, 136);
        // A server update for the very face being predicted; the held key is then released.
        server.chalk(new Wire.ChalkUpdate(ChalkFace.pack(0, 64, 7), NORTH, red));
        server.use(false);
        server.host.frame();
        server.host.tick();
        class_1011 atlas = atlas(server);
        // The stone face took the second atlas cell; the server's red cell 0 lands on its texel (19, 1).
        assertEquals(0, atlas.method_4315(19, 1) >>> 24, "kept back while the predicted face settles");
        // The sleep lets the predicted face settle so the next tick applies the held red cell.
        Thread.sleep(900);
        server.host.tick();
        server.host.frame();
        assertTrue(atlas.method_4315(19, 1) >>> 24 > 0, "applied once settled");
        // Two quads: the faces at x 0 and x 16.
        assertEquals(8, chalkQuads(server).size());

        // Resetting chunk 0,0 drops the x 0 face and keeps the x 16 one.
        server.chalkReset(0, 0);
        assertEquals(4, chalkQuads(server).size(), "the chunk's faces are dropped");
    }
}
