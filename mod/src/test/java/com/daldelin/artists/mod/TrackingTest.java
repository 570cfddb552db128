/*
 * Drives a server through chunk lists, single mounts, unmounts and chunk loads and unloads. After
 * each step it counts the canvases the client draws in a frame. Mounts a and b share chunk (0, 0).
 * The mount at x 17 lies in chunk (1, 0), which the host has not loaded at first.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldelin.artists.mod.Server.Mount;

import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

/** The canvases the client tracks follow chunks, mounts and unmounts. */
class TrackingTest {
    /**
     * While a canvas image is still loading, the canvas is drawn with this texture, so counting
     * its vertices counts the canvases.
     */
    static final class_2960 WHITE = class_2960.method_60656("textures/misc/white.png");

    /** Canvases drawn in a frame: before their images load, each is 24 white vertices. */
    static int canvases(Server server) {
        // For example, two canvases draw 48 vertices, and integer division gives 2.
        return server.frame("entity_cutout_no_cull", WHITE).size() / 24;
    }

    @Test
    void canvasesFollowChunksMountsAndUnmounts() throws Exception {
        Server server = Server.start();
        Mount a = Mount.at(0, 64, 3);
        Mount b = Mount.at(2, 64, 3);
        server.chunk(0, 0, a, b);
        assertEquals(2, canvases(server));
        assertEquals(java.util.Set.of(a.id(), b.id()), java.util.Set.copyOf(ImageTest.requests(server)), "their images are requested");

        server.chunk(1, 0, Mount.at(17, 64, 3));
        // The list for chunk (1, 0) arrives before the host loads that chunk, so its canvas is
        // held back until loadChunk.
        assertEquals(2, canvases(server), "held while its chunk is not loaded");
        server.host.loadChunk(1, 0);
        assertEquals(3, canvases(server));

        server.mount(Mount.at(4, 64, 3));
        assertEquals(4, canvases(server));
        server.unmount(a.id());
        assertEquals(3, canvases(server));

        // Unloading chunk (0, 0) drops both b and the mount at x 4, leaving only the mount at x 17
        // in chunk (1, 0).
        server.host.unloadChunk(0, 0);
        assertEquals(1, canvases(server));
        server.chunk(1, 0);
        assertEquals(0, canvases(server), "an empty list clears the chunk");
    }
}
