/*
 * Drives the /vatest commands through chat on a started session: aiming at the canvas, the mix and
 * a numbered palette slot, toggling sneak, and printing dump, target and tool lines to standard
 * error, which the test captures and searches. A second test shows the command is absent when the
 * autotest property is unset.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.PaletteState;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.mod.Server.Mount;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.class_243;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The /vatest commands, present only with the autotest property. */
class AutoTestCommandsTest {
    private static void assertAimsAt(Server server, Vector3f point) {
        // The offset from the player's eye (method_33571) to the point goes to PenTest.assertLook
        // with the look vector at partial tick 1.
        PenTest.assertLook(new class_243(point.x, point.y, point.z).method_1020(server.player().method_33571()), server.player().method_5828(1));
    }

    @Test
    void commandsAimSneakAndLogState() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The property is set before Server.start; the finally block clears it so later tests
        // start without the commands.
        System.setProperty("votiveartists.autotest", "true");
        try {
            Server server = Server.start();
            server.features(Protocol.FEATURE_PALETTE);
            server.pencil();
            server.hold(Server.item("PENCIL"));
            Mount canvas = Mount.at(0, 64, 3);
            server.chunk(0, 0, canvas);
            List<PaletteState.Daub> slots = new java.util.ArrayList<>(PaletteState.emptySlots());
            // Slot 1 gets colour ABCDEF with values 4 and 1, which the dump prints as ABCDEF:4:L1;
            // every other slot stays empty and prints as "-".
            slots.set(1, new PaletteState.Daub(0xFFABCDEF, 4, 1));
            server.palette(canvas.id(), new PaletteState(slots, null, 0));

            server.host.chat("/vatest aim canvas");
            assertAimsAt(server, canvas.canvas(0.5f, 0.5f));
            server.host.chat("/vatest aim mix");
            assertAimsAt(server, canvas.palette(6));
            // A bare number aims at that palette slot, as "mix" aimed at palette(6).
            server.host.chat("/vatest aim 2");
            assertAimsAt(server, canvas.palette(2));

            server.host.chat("/vatest sneak on");
            server.host.tick();
            assertTrue(server.player().method_5715());
            // Standard error is redirected only now, so the log holds the dump, target and tool
            // output rather than start-up messages.
            System.setErr(new PrintStream(log, true));
            server.host.chat("/vatest dump");
            server.host.chat("/vatest target");
            server.host.chat("/vatest tool");
            server.host.chat("/vatest sneak off");
            assertFalse(server.player().method_5715());
        } finally {
            System.setErr(err);
            System.clearProperty("votiveartists.autotest");
        }
        // The log is read after finally has put System.err back.
        String text = log.toString();
        assertTrue(text.contains("slots [- ABCDEF:4:L1 - - - -] mix - streak 000000"), text);
        assertTrue(text.contains("[autotest] target furniture=false"), text);
        assertTrue(text.contains("[autotest] tool id=PENCIL case=false preview=ToolPreview[medium=PENCIL"), text);
    }

    @Test
    void withoutThePropertyThereIsNoCommand() {
        Server server = Server.start();
        // Without the property the chat call throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> server.host.chat("/vatest dump"));
    }
}
