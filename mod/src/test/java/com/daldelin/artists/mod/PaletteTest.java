/*
 * Checks that a use press aimed at a palette slot, or made with a dye over the canvas, sends
 * exactly one palette action carrying the canvas id and the target number. press reproduces the
 * item-use hook: it presses use and asks DirectPaintingController whether the use is taken.
 * PaintTest reuses it to start painting.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.mod.Server.Mount;
import com.daldelin.artists.mod.client.DirectPaintingController;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1769;
import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;

/** Palette clicks, once per press. */
class PaletteTest {
    static List<String> actions(Server server) throws IOException {
        List<String> actions = new ArrayList<>();
        for (DataInputStream in : server.sent(Protocol.C2S_PALETTE_ACTION)) {
            // Formats each action as canvas UUID, slash, target byte, so the expected lists
            // compare as plain strings.
            actions.add(new UUID(in.readLong(), in.readLong()) + "/" + in.readUnsignedByte());
        }
        return actions;
    }

    /** A use press as the mixin on item use sees it. */
    static boolean press(Server server) {
        server.use(true);
        return DirectPaintingController.consumeUse();
    }

    @Test
    void aUseOnASlotSendsThatSlotOncePerPress() throws IOException {
        Server server = Server.start();
        server.features(Protocol.FEATURE_PALETTE);
        Mount a = Mount.at(0, 64, 3);
        server.chunk(0, 0, a);
        server.lookAt(a.palette(2));
        assertTrue(press(server));
        // The use is still taken while held, yet the action list below shows no second message for
        // the same press.
        assertTrue(DirectPaintingController.consumeUse(), "held, the use is still taken");
        assertEquals(List.of(a.id() + "/2"), actions(server));

        // Releasing and ticking ends the press, so the next one counts as new.
        server.use(false);
        server.host.tick();
        server.lookAt(a.palette(6));
        press(server);
        server.use(false);
        server.host.tick();
        server.lookAt(a.palette(7));
        press(server);
        assertEquals(List.of(a.id() + "/2", a.id() + "/6", a.id() + "/7"), actions(server));
    }

    @Test
    void aPaintSupplyOnTheCanvasSendsTargetSeven() throws IOException {
        Server server = Server.start();
        server.features(Protocol.FEATURE_PALETTE);
        Mount a = Mount.at(0, 64, 3);
        server.chunk(0, 0, a);
        // A dye held over the canvas face sends target 7, the board's front in Mount.palette's
        // numbering.
        server.hold(new class_1799(new class_1769("blue_dye")));
        server.lookAt(a.canvas(0.5f, 0.5f));
        assertTrue(press(server));
        assertEquals(List.of(a.id() + "/7"), actions(server));
    }
}
