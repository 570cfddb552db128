/*
 * Tests ClientToolRegistry, which reads a tool table and then answers questions about held stacks.
 * The table sent by the server gives a medium, brush shape, radius and colour for each item name.
 * The tests cover which tool a stack is and whether it can paint, including whether a paint brush
 * is dry. They also cover how item ids come from the item, a test id component or a brush case's
 * tool component. A read that fails partway must leave the previous table in place.
 */
package com.daldelin.artists.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.artists.common.BrushShape;
import com.daldelin.artists.common.Medium;
import com.daldelin.artists.common.StrokePoint;
import com.daldelin.artists.mod.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.minecraft.class_1769;
import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;

/** The server's tool registry and what a held stack is. */
class ClientToolRegistryTest {
    /**
     * entries alternates a name with an int array holding medium ordinal, shape ordinal, radius
     * and colour. Each entry is written as a UTF string, three bytes and an int, in the order read
     * expects.
     */
    private static DataInputStream tools(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            int[] tool = (int[]) entries[i + 1];
            out.writeUTF((String) entries[i]);
            out.writeByte(tool[0]);
            out.writeByte(tool[1]);
            out.writeByte(tool[2]);
            out.writeInt(tool[3]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static ClientToolRegistry registry() throws IOException {
        ClientToolRegistry registry = new ClientToolRegistry();
        // The second argument to read is the entry count, two here, matching the pairs written.
        registry.read(tools("brush", new int[]{Medium.PAINT.ordinal(), BrushShape.FLAT.ordinal(), 4, 0},
                "charcoal", new int[]{Medium.CHARCOAL.ordinal(), BrushShape.ROUND.ordinal(), 3, 0xFF000000}), 2);
        return registry;
    }

    @Test
    void aBadEntryLeavesTheRegistryAsItWas() throws IOException {
        ClientToolRegistry registry = registry();
        // A radius of 33 makes read throw, and the earlier two entries still answer afterward.
        assertThrows(IOException.class, () -> registry.read(tools("x", new int[]{0, 0, 33, 0}), 1));
        // The tool is registered as 'charcoal' but looked up by the item 'CHARCOAL', so the match
        // ignores case.
        assertEquals(3, registry.preview(Server.item("CHARCOAL")).radius());
        assertNull(registry.preview(Server.item("UNKNOWN")));
        // An item of null gives no tool, with no exception thrown.
        assertNull(registry.preview(new class_1799(null)));
    }

    @Test
    void paintBrushesTakeTheirLoadedColourAndNeedUnits() throws IOException {
        ClientToolRegistry registry = registry();
        // The stack carries a colour and two paint units as component key and value pairs, and the
        // brush takes that colour.
        class_1799 loaded = Server.item("BRUSH", "votiveartists:brush_color", 0xFF00FF00, "votiveartists:brush_units", 2);
        ClientToolRegistry.ToolPreview preview = registry.preview(loaded);
        assertTrue(preview.usable());
        assertEquals(0xFF00FF00, registry.stroke(loaded, 1, List.of(new StrokePoint(0, 0))).argb());
        class_1799 dry = Server.item("BRUSH", "votiveartists:brush_color", 0xFF00FF00, "votiveartists:brush_units", 0);
        assertFalse(registry.preview(dry).usable());
        // With no units left, the brush cannot make a stroke, so the result is null.
        assertNull(registry.stroke(dry, 1, List.of(new StrokePoint(0, 0))));
        assertTrue(registry.isDryPaintBrush(dry));
        // A brush with no colour component counts as dry, the same as one with zero units.
        assertTrue(registry.isDryPaintBrush(Server.item("BRUSH")), "no colour at all");
        assertFalse(registry.isDryPaintBrush(loaded));
    }

    @Test
    void idsComeFromTheItemTheTestIdOrTheBrushCase() throws IOException {
        ClientToolRegistry registry = registry();
        // The test id 'ns:charcoal' loses its namespace and then matches the charcoal tool.
        assertEquals(Medium.CHARCOAL, registry.preview(Server.item(null, "votiveartists:test_item_id", "ns:charcoal")).medium());
        // Only the namespace and colon are present, so the id left over is the empty string.
        assertEquals("", ClientToolRegistry.itemId(Server.item(null, "votiveartists:test_item_id", "ns:")));
        class_1799 brushCase = Server.item("BRUSH_CASE", "votiveartists:brush_case_tool", "charcoal");
        // The tool id comes from the case's component, upper-cased, while the stack's own id stays
        // BRUSH_CASE.
        assertEquals("CHARCOAL", ClientToolRegistry.toolItemId(brushCase));
        assertEquals("BRUSH_CASE", ClientToolRegistry.itemId(brushCase));
        assertTrue(registry.isPaintSupply(Server.item("art_paint_blue")));
        // A dye item counts as a paint supply, just as art_paint_blue does.
        assertTrue(registry.isPaintSupply(new class_1799(new class_1769("red_dye"))));
        assertFalse(registry.isPaintSupply(Server.item("CHARCOAL")));
    }
}
