/*
 * Checks tooltip lines for items whose custom data carries the server's item records, and the
 * badge drawn over a brush-case slot. Items come from Server.item, which nests the public values
 * under a PublicBukkitValues compound. Tooltips come from the host with the advanced flag off or
 * on, and the badge is checked among the draws recorded by class_332.
 */
package com.daldelin.artists.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldelin.artists.mod.client.BrushCaseClient;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

/** The brush case's tooltip and slot badge, and the painting's advanced tooltip. */
class ItemTooltipTest {
    /**
     * One brush entry as the case lists it: id, display name, colour and unit count under
     * votiveartists keys.
     */
    private static class_2487 brush(String id, String name, int color, int units) {
        class_2487 brush = new class_2487();
        brush.method_10582("votiveartists:id", id);
        brush.method_10582("votiveartists:name", name);
        brush.method_10569("votiveartists:brush_color", color);
        brush.method_10569("votiveartists:brush_units", units);
        return brush;
    }

    private static List<String> text(List<class_2561> lines) {
        return lines.stream().map(class_2561::getString).toList();
    }

    private static int dot(class_2561 row) {
        // Reads the colour of the row's last sibling, the trailing dot whose colour the assertions
        // compare.
        return row.method_10855().getLast().method_10866().method_10973().method_27716();
    }

    @Test
    void theBrushCaseListsItsBrushesAndBadgesItsSlot() {
        Server server = Server.start();
        class_2499 brushes = new class_2499();
        brushes.add(brush("round", "Round", 0xFF0000, 5));
        brushes.add(brush("flat", "Flat", 0x00FF00, 0));
        brushes.add(brush("fan", "Fan", 0, 3));
        // Selects the brush FLAT and gives the case its own colour 0x123456 and 2 units, which the
        // selected row's dot then takes.
        class_1799 full = Server.item("BRUSH_CASE", "votiveartists:brush_case", brushes, "votiveartists:brush_case_tool", "FLAT",
                "votiveartists:brush_color", 0x123456, "votiveartists:brush_units", 2);
        List<class_2561> lines = server.host.tooltip(full, false);
        // The selected row is marked with ▸ and has a dot even though its own units are 0; Fan,
        // with colour 0, gets no dot.
        assertEquals(List.of("brush_case", "  Round ●", "▸ Flat ●", "  Fan"), text(lines));
        assertEquals(0xFF0000, dot(lines.get(1)));
        assertEquals(0x123456, dot(lines.get(2)), "the selected brush's colour is the case's own");
        class_1799 empty = Server.item("BRUSH_CASE", "votiveartists:brush_case", new class_2499());
        // With no brushes the case shows one line after its name.
        assertEquals(List.of("brush_case", "Пусто"), text(server.host.tooltip(empty, false)));

        class_332 slots = new class_332();
        for (class_1799 stack : List.of(full, empty)) {
            // Each stack is drawn and then badged at slot (10, 20), so the recorded draws contain
            // both items and any badges.
            slots.method_51432(new class_327(), stack, 10, 20, null);
            BrushCaseClient.drawBadge(slots, stack, 10, 20);
        }
        class_2960 badge = class_2960.method_60655("votiveartists", "textures/gui/brush_case_badge.png");
        // Only one badge draw is expected: the full case's, at (10, 28), 8 by 8, with last
        // argument 200.
        assertEquals(List.of(new class_332.Draw(badge, 10, 28, 8, 8, 200)),
                slots.drawn.stream().filter(draw -> draw.texture().equals(badge)).toList(), "only the case with a brush selected");
    }

    @Test
    void anAdvancedTooltipShowsThePaintingsRecord() {
        Server server = Server.start();
        // The advanced tooltip lists ID, owner, artists, baker and revision in that order, with no
        // line for the blank owner id.
        class_1799 painting = Server.item("PAINTING", "votiveartists:painting_id", "p-1", "votiveartists:owner_name", "Ann",
                "votiveartists:owner_id", " ", "votiveartists:artists", "Ann, Bo", "votiveartists:baker", "Bo",
                "votiveartists:revision", 3);
        assertEquals(List.of("painting", "Painting ID: p-1", "Owner: Ann", "Artists: Ann, Bo", "Baked by: Bo", "Revision: 3"),
                text(server.host.tooltip(painting, true)));
        assertEquals(List.of("painting"), text(server.host.tooltip(painting, false)));
        // With no top-level id the stack is named item and gets no record lines, even with the
        // advanced flag on and an owner name present.
        assertEquals(List.of("item"), text(server.host.tooltip(Server.item(null, "votiveartists:owner_name", "Ann"), true)));
    }
}
