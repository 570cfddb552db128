/*
 * Checks what one frame draws around a mounted canvas by collecting vertices per render layer and
 * texture and counting them by colour: the canvas itself, the palette's daub cuboids, a ring over
 * the aimed slot and the brush outline with its halo.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.mod.Server.Mount;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import standin.Host;

/** What each frame draws of a canvas, its palette and the brush under the aim. */
class DrawTest {
    static final class_2960 PARTS = class_2960.method_60655("votiveartists", "textures/palette/parts.png");

    private static long colored(List<Host.Vertex> vertices, int argb) {
        // Counts exact ARGB matches, so each distinct colour isolates one part.
        return vertices.stream().filter(v -> v.color == argb).count();
    }

    @Test
    void aFrameDrawsTheCanvasItsDaubsTheHoverRingAndTheBrush() {
        Server server = Server.start();
        server.features(Protocol.FEATURE_PALETTE);
        Mount a = Mount.at(0, 64, 3);
        server.chunk(0, 0, a);
        // 24 vertices, one cuboid of six four-vertex faces, drawn with the white texture until the
        // image loads.
        assertEquals(24, server.frame("entity_cutout_no_cull", TrackingTest.WHITE).size(), "white before its image loads");
        assertEquals(0, server.frame("entity_cutout_no_cull", PARTS).size(), "an empty palette draws nothing");

        List<PaletteState.Daub> slots = new ArrayList<>();
        // Colours 0xFF000010 to 0xFF000015 keep each slot countable on its own; the third value
        // cycles 0, 1, 2.
        for (int slot = 0; slot < 6; slot++) slots.add(new PaletteState.Daub(0xFF000010 + slot, 5, slot % 3));
        server.palette(a.id(), new PaletteState(slots, new PaletteState.Daub(0xFF00FF00, 5, 2), 0));
        List<Host.Vertex> daubs = server.frame("entity_cutout_no_cull", PARTS);
        // Each cuboid is 24 vertices, so 6 × 2 × 24 + 3 × 24 = 360; only one of the mix's three
        // cuboids takes the mix colour.
        assertEquals(6 * 2 * 24 + 3 * 24, daubs.size(), "six blobs of two cuboids and a mix of three");
        for (int slot = 0; slot < 6; slot++) assertTrue(colored(daubs, 0xFF000010 + slot) > 0, "slot " + slot);
        assertEquals(24, colored(daubs, 0xFF00FF00), "the mix cuboid");

        server.lookAt(a.palette(2));
        List<Host.Vertex> ring = server.frame("lines", null);
        // Lines take two vertices per segment, so 32 segments give 64.
        assertEquals(64, colored(ring, 0xB4FFFFFF), "a ring of 32 segments over the aimed slot");

        server.pencil();
        server.hold(Server.item("PENCIL"));
        server.lookAt(a.canvas(0.5f, 0.5f));
        List<Host.Vertex> brush = server.frame("lines", null);
        // The brush outline and its halo each give 40 vertices on the line layer, told apart by
        // colour.
        assertEquals(40, colored(brush, 0xFF202020), "the brush outline in the tool's colour");
        assertEquals(40, colored(brush, 0xE6FFFFFF), "and its light halo");
    }
}
