/*
 * Exercises painting directly on a canvas. A use over the canvas predicts the stroke on the local
 * image at once and asks the server to open the canvas. Strokes go out on ticks, and the server's
 * accept, reject, read-only, status and unmount messages revise the prediction or end the session.
 * Each test first calls painter, which fills the shared server, canvas and image fields. aim moves
 * the look point to a canvas pixel and renders a frame, and strokes decodes the stroke messages
 * the client sent.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.BrushShape;
import com.daldelin.artists.common.Medium;
import com.daldelin.artists.common.PaintingLayers;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.Stroke;
import com.daldelin.artists.common.StrokePoint;
import com.daldelin.artists.mod.Server.Mount;
import com.daldelin.artists.mod.client.DirectPaintingController;
import com.daldelin.furniture.client.FurnitureTarget;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1011;

import org.junit.jupiter.api.Test;

/** Painting a canvas, predicted at once and reconciled with the server. */
class PaintTest {
    /**
     * Every byte is FF, so the value is the same in ARGB and in the texture's ABGR order.
     */
    private static final int WHITE = 0xFFFFFFFF;

    private Server server;
    private Mount canvas;
    /**
     * Taken once in painter; later asserts keep reading pixels from this one object.
     */
    private class_1011 image;

    /** A session holding the pencil in front of a blank canvas of revision 0. */
    private void painter(int features) {
        server = Server.start();
        server.features(features);
        server.pencil();
        server.hold(Server.item("PENCIL"));
        canvas = Mount.at(0, 64, 3);
        server.chunk(0, 0, canvas);
        // A blank 128 by 128 revision 0 snapshot gives the canvas its own painting texture;
        // without it shown would return null.
        server.image(canvas.id(), 0, new PaintingLayers(128, 128));
        image = ImageTest.shown(server);
    }

    /** Aims at canvas pixel (x, y) of the 128-pixel canvas and draws a frame. */
    private void aim(int x, int y) {
        // Dividing by 127 maps pixel 0 to 0 and pixel 127 to 1; pixel 40 gives about 0.315.
        server.lookAt(canvas.canvas(x / 127f, y / 127f));
        server.host.frame();
    }

    /** The strokes sent (C2S 3): nonce, then the points. */
    private List<Stroke> strokes() throws IOException {
        List<Stroke> strokes = new ArrayList<>();
        for (DataInputStream in : server.sent(Protocol.C2S_STROKE)) {
            assertEquals(canvas.id(), new UUID(in.readLong(), in.readLong()));
            long nonce = in.readLong();
            List<StrokePoint> points = new ArrayList<>();
            // An unsigned short point count, then x and y as unsigned shorts and a pressure byte
            // for each point.
            for (int i = in.readUnsignedShort(); i > 0; i--) points.add(new StrokePoint(in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedByte()));
            // Only the nonce and points come off the wire; the other fields repeat the pencil
            // registry so the stroke can be echoed back through accepted.
            strokes.add(new Stroke(nonce, Medium.PENCIL, BrushShape.ROUND, 2, 0xFF202020, points));
        }
        return strokes;
    }

    @Test
    void aStrokeShowsAtOnceIsSentAndFollowsTheServersAnswer() throws IOException {
        painter(Protocol.FEATURE_PRESSURE);
        // Aims before the press so the use lands on the canvas and is taken.
        server.lookAt(canvas.canvas(40 / 127f, 40 / 127f));
        assertTrue(PaletteTest.press(server), "the use over a canvas is taken");
        aim(40, 40);
        DataInputStream open = server.sent(Protocol.C2S_OPEN_CANVAS).getFirst();
        assertEquals(canvas.id(), new UUID(open.readLong(), open.readLong()));
        // The revision in the open request is 0, the one the blank snapshot delivered.
        assertEquals(0, open.readInt(), "the revision held");
        assertNotEquals(WHITE, image.method_4315(40, 40), "predicted before any answer");

        server.open(canvas.id(), 0, true);
        aim(60, 40);
        server.host.tick();
        Stroke first = strokes().getFirst();
        assertEquals(List.of(new StrokePoint(40, 40), new StrokePoint(60, 40)), first.points(), "full pressure without a pen");
        // Accepted at revision 1, so the predicted pixel at (60, 40) stays.
        server.accepted(canvas.id(), 1, first);
        assertNotEquals(WHITE, image.method_4315(60, 40), "the server keeps it");

        aim(80, 40);
        server.host.tick();
        Stroke second = strokes().getLast();
        assertEquals(new StrokePoint(80, 40), second.points().getLast());
        assertNotEquals(WHITE, image.method_4315(80, 40));
        // The rejection names only the second stroke's nonce, so (80, 40) returns to white while
        // the accepted (60, 40) stays painted.
        server.rejected(canvas.id(), second.nonce(), "");
        assertEquals(WHITE, image.method_4315(80, 40), "the server withdraws it");
        assertNotEquals(WHITE, image.method_4315(60, 40));

        server.clearSent();
        server.host.key(340, true);
        server.host.tick();
        assertEquals(List.of(Protocol.C2S_CLOSE), server.opcodes(), "sneak and use close");
    }

    @Test
    void aSneakingUseWithNoSessionGoesToFurnitureTargeting() {
        painter(0);
        server.host.key(340, true);
        server.lookAt(canvas.canvas(0.5f, 0.5f));
        // No session is open, so the sneaking use is not taken and the furniture target becomes
        // the canvas block.
        server.use(true);
        server.host.tick();
        assertFalse(DirectPaintingController.consumeUse(), "nothing to close: the use is not taken");
        assertTrue(FurnitureTarget.has());
        assertEquals(canvas.pos(), FurnitureTarget.pos());
    }

    @Test
    void aReadOnlyCanvasIsNotDrawnOn() throws IOException {
        painter(0);
        PaletteTest.press(server);
        aim(40, 40);
        // Opened read-only: the prediction at (40, 40) is undone, and the later aim neither paints
        // nor sends a stroke.
        server.open(canvas.id(), 0, false);
        assertEquals(WHITE, image.method_4315(40, 40), "the speculative stroke is withdrawn");
        assertEquals("Картина доступна только для просмотра", server.player().actionBar.getLast().getString());
        aim(60, 40);
        server.host.tick();
        assertEquals(WHITE, image.method_4315(60, 40));
        assertEquals(List.of(), strokes());
    }

    @Test
    void aTerminalStatusEndsTheSession() throws IOException {
        painter(0);
        PaletteTest.press(server);
        aim(40, 40);
        server.open(canvas.id(), 0, true);
        aim(60, 40);
        // A status message while the session is open ends it: the pending point at (60, 40) is
        // undone, and the next tick sends nothing.
        server.status("§eСеанс рисования закрыт");
        assertEquals(WHITE, image.method_4315(60, 40));
        server.host.tick();
        assertEquals(List.of(), strokes(), "nothing is sent for the ended session");
        assertEquals("Сеанс рисования закрыт", server.player().chat.getLast().getString());
    }

    @Test
    void walkingAwayClosesTheSessionAndAnUnmountEndsIt() {
        painter(0);
        PaletteTest.press(server);
        aim(40, 40);
        server.open(canvas.id(), 0, true);
        server.host.tick();
        server.clearSent();
        // Nine blocks south of the start is past the eight-block limit, so the next tick sends
        // only a close.
        server.player().method_5814(Server.X, Server.Y, Server.Z + 9);
        server.host.tick();
        assertEquals(List.of(Protocol.C2S_CLOSE), server.opcodes(), "more than eight blocks away");

        server.player().method_5814(Server.X, Server.Y, Server.Z);
        aim(40, 40);
        server.open(canvas.id(), 0, true);
        server.clearSent();
        // After an unmount the canvas is gone, so the session ends without a close message.
        server.unmount(canvas.id());
        server.host.tick();
        assertEquals(List.of(), server.opcodes(), "the canvas is gone: nothing to close");
    }
}
