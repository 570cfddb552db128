/*
 * Sends three chalk faces, each with one white cell, and counts the translucent entity vertices: a
 * stone north face near the player, a slab top and a stone face far away. It then checks the light
 * taken from the block in front, the slab's height and that a block placed in front hides its
 * face.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Wire;

import java.util.List;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Chalk faces drawn from the atlas, lit from the front, culled by distance, shaped faces as their rects. */
class ChalkDrawTest {
    @Test
    void facesInRangeAreDrawnLitFromTheFrontAndShapedOnesAsTheirRects() {
        Server server = ChalkTest.chalker(0);
        server.host.setBlock(2, 64, 7, ChalkTest.SLAB);
        server.host.setBlock(100, 64, 7, ChalkTest.STONE);
        server.host.loadChunk(6, 0);
        server.client().field_1687.setLight(new class_2338(0, 64, 6), 0x00A00050);
        byte[] grid = new byte[ChalkFace.BYTES];
        ChalkFace.set(grid, 0, ChalkFace.WHITE, 7);
        // Face 1 is the slab's top and NORTH is face 2; the face at x 100 is out of draw range.
        server.chalk(new Wire.ChalkUpdate(ChalkFace.pack(0, 64, 7), ChalkTest.NORTH, grid),
                new Wire.ChalkUpdate(ChalkFace.pack(2, 64, 7), 1, grid),
                new Wire.ChalkUpdate(ChalkFace.pack(100, 64, 7), ChalkTest.NORTH, grid));

        List<Host.Vertex> quads = ChalkTest.chalkQuads(server);
        // Four vertices per quad: the stone face and the slab top.
        assertEquals(8, quads.size(), "the far face is not drawn");
        Host.Vertex stone = quads.stream().filter(v -> v.normalZ == -1).findFirst().orElseThrow();
        // The light was set on z 6, the block in front of the north face, and the quad carries it
        // unchanged.
        assertEquals(0x00A00050, stone.light, "lit by the block in front");
        double eyeY = server.player().method_23320();
        for (Host.Vertex slab : quads.stream().filter(v -> v.normalY == 1).toList()) {
            // Adding eye height to the vertex y gives world y: a slab top at 64.5, not 65.
            assertEquals(64.5, slab.y + eyeY, 0.01, "the slab's top rect lies half a block down");
        }

        server.host.setBlock(0, 64, 6, ChalkTest.STONE);
        // Several frames let the drawing see the new block, leaving only the slab's four vertices.
        for (int frame = 0; frame < 10; frame++) server.host.frame();
        assertEquals(4, ChalkTest.chalkQuads(server).size(), "a block in front hides the face");
    }
}
