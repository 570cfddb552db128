/*
 * Checks the chalk case on the client: its tooltip shows a colour strip and the selected colour,
 * and the Z and X keys step the selection only while the case is held. Each step reaches the
 * server as a C2S_CHALK_CASE message carrying one byte, which steps() collects in order.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.ChalkCaseState;
import com.daldelin.artists.common.ChalkFace;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.mod.chalk.ChalkCaseClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3675;

import org.junit.jupiter.api.Test;

/** The chalk case's tooltip and its colour keys. */
class ChalkCaseTest {
    /**
     * GLFW key codes of Z and X, used both for host.key and for method_15985.
     */
    static final int Z = 90, X = 88;

    /** A case holding white and red, red selected. */
    static class_1799 chalkCase() {
        int[] state = new int[ChalkCaseState.LENGTH];
        // Index 0 holds the selected colour; a colour's own index holds a non-zero value when the
        // case has it, here white at 3 and red at 1, while black stays 0.
        state[0] = ChalkFace.RED;
        state[ChalkFace.WHITE] = 3;
        state[ChalkFace.RED] = 1;
        return Server.item("CHALK_CASE", "votiveartists:chalk_case", state);
    }

    static List<Integer> steps(Server server) throws IOException {
        List<Integer> steps = new ArrayList<>();
        // Each message carries one unsigned byte, compared below with CHALK_CASE_PREV and
        // CHALK_CASE_NEXT.
        for (DataInputStream in : server.sent(Protocol.C2S_CHALK_CASE)) steps.add(in.readUnsignedByte());
        return steps;
    }

    @Test
    void theTooltipShowsTheStripAndTheSelectedColour() {
        Server server = ChalkTest.chalker(0);
        List<class_2561> lines = server.host.tooltip(chalkCase(), false);
        assertEquals(3, lines.size());
        List<class_2561> strip = lines.get(1).method_10855();
        // One component per colour, colour c at index c - 1: red's entry is the block glyph, white
        // keeps its own rgb, and black, at index 1, is absent from the case and shown in grey
        // 0x3A3A3A.
        assertEquals(16, strip.size());
        assertEquals("█", strip.get(ChalkFace.RED - 1).getString());
        assertEquals(ChalkFace.rgb(ChalkFace.WHITE), strip.get(0).method_10866().method_10973().method_27716());
        assertEquals(0x3A3A3A, strip.get(1).method_10866().method_10973().method_27716(), "black is not in the case");
        // The third line names the selected colour, red, in the client's language.
        assertEquals("Выбран: Красный", lines.get(2).getString());
        assertEquals(1, server.host.tooltip(Server.item("CHALK_WHITE"), false).size(), "plain chalk has none");
    }

    @Test
    void zAndXStepTheColourWhileTheCaseIsHeld() throws IOException {
        Server server = ChalkTest.chalker(Protocol.FEATURE_CHALK_CASE);
        for (int key : new int[]{Z, X}) {
            server.host.key(key, true);
            server.host.key(key, false);
        }
        server.host.tick();
        // With plain chalk held, both key presses and releases send nothing.
        assertEquals(List.of(), steps(server), "nothing while plain chalk is held");

        server.hold(chalkCase());
        server.host.key(Z, true);
        server.host.key(Z, false);
        server.host.tick();
        // Z gave PREV; X gives NEXT and is left down across a tick.
        server.host.key(X, true);
        server.host.tick();
        // Calling press as KeyboardMixin does on a GLFW press returns true when the case claims
        // the key, and the step goes out on the next tick as a second PREV.
        assertTrue(ChalkCaseClient.press(class_3675.method_15985(Z, 0)), "a press the keyboard hook hands on");
        server.host.tick();
        assertEquals(List.of(Protocol.CHALK_CASE_PREV, Protocol.CHALK_CASE_NEXT, Protocol.CHALK_CASE_PREV), steps(server));
    }
}
