/*
 * Holds the tool definitions the server sends and resolves a held item stack to one by reading the
 * stack's custom data. read validates every entry before it replaces the table, so a bad packet
 * leaves the old tools in place. preview looks up the stack's tool id and, for paint tools, takes
 * the colour and the usability from the stack's public values. stroke and isDryPaintBrush build on
 * preview. The static helpers pull uppercase ids from the custom data.
 */
package com.daldelin.artists.mod.client;

import com.daldelin.artists.common.BrushShape;
import com.daldelin.artists.common.Medium;
import com.daldelin.artists.common.Protocol;
import com.daldelin.artists.common.Stroke;
import com.daldelin.artists.common.StrokePoint;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class ClientToolRegistry {
	private record Tool(Medium medium, BrushShape shape, int radius, int color) {}

	/**
	 * usable is false for a paint tool with no loaded colour, a zero colour or no remaining units.
	 */
	public record ToolPreview(Medium medium, BrushShape shape, int radius, int color, boolean usable) {}

	private final Map<String, Tool> tools = new HashMap<>();

	/**
	 * Each entry is a UTF id, unsigned bytes for medium, shape and radius, then an int colour. If
	 * an id repeats, the later entry wins.
	 */
	public void read(DataInputStream in, int count) throws IOException {
		Map<String, Tool> incoming = new HashMap<>();
		for (int i = 0; i < count; i++) {
			// Ids are uppercased so that lookups by the uppercased ids from toolItemId match.
			String id = in.readUTF().toUpperCase(Locale.ROOT);
			int medium = in.readUnsignedByte(), shape = in.readUnsignedByte(), radius = in.readUnsignedByte();
			int color = in.readInt();
			// Radius must be in 1 to 32, and the ordinals must index their enums.
			if (medium >= Medium.values().length || shape >= BrushShape.values().length || radius < 1 || radius > 32)
				throw new IOException("invalid tool registry");
			incoming.put(id, new Tool(Medium.values()[medium], BrushShape.values()[shape], radius, color));
		}
		tools.clear();
		tools.putAll(incoming);
	}

	public void clear() {
		tools.clear();
	}

	public Stroke stroke(class_1799 stack, long nonce, List<StrokePoint> points) {
		ToolPreview preview = preview(stack);
		// No stroke is built for unknown items or unusable tools, so the caller gets null.
		if (preview == null || !preview.usable()) return null;
		return new Stroke(nonce, preview.medium(), preview.shape(), preview.radius(), preview.color(), points);
	}

	public ToolPreview preview(class_1799 stack) {
		class_2487 custom = customData(stack);
		if (custom == null) return null;
		String id = toolItemId(custom);
		class_2487 pdc = publicValues(custom);
		Tool tool = tools.get(id);
		if (tool == null) return null;
		int color = tool.color;
		boolean usable = true;
		// Paint brushes take their colour from the loaded paint and need remaining units
		if (tool.medium == Medium.PAINT) {
			if (pdc == null || !pdc.method_10545("votiveartists:brush_color")) usable = false;
			else {
				color = pdc.method_10550("votiveartists:brush_color");
				// The colour is still reported when units are zero, so a preview can show the
				// brush while usable stays false.
				usable = color != 0 && pdc.method_10550("votiveartists:brush_units") > 0;
			}
		}
		return new ToolPreview(tool.medium, tool.shape, tool.radius, color, usable);
	}

	public boolean isPaintSupply(class_1799 stack) {
		if (stack == null || stack.method_7960()) return false;
		// Any dye item counts as a supply whatever its custom data.
		if (stack.method_7909() instanceof class_1769) return true;
		class_2487 custom = customData(stack);
		// The prefix test runs on the uppercased id, so its case does not matter.
		return custom != null && itemId(custom).toUpperCase(Locale.ROOT).startsWith("ART_PAINT_");
	}

	public boolean isDryPaintBrush(class_1799 stack) {
		ToolPreview value = preview(stack);
		return value != null && value.medium() == Medium.PAINT && !value.usable();
	}

	public static String itemId(class_1799 stack) {
		class_2487 custom = customData(stack);
		// Returns an empty string when the stack has no custom data.
		return custom == null ? "" : itemId(custom).toUpperCase(Locale.ROOT);
	}

	public static String toolItemId(class_1799 stack) {
		class_2487 custom = customData(stack);
		return custom == null ? "" : toolItemId(custom);
	}

	private static String toolItemId(class_2487 custom) {
		class_2487 pdc = publicValues(custom);
		// A brush case is recognised by either key, but the tool id is always read from the tool
		// key.
		if (pdc != null && (pdc.method_10545(Protocol.BRUSH_CASE_TOOL_KEY) || pdc.method_10545(Protocol.BRUSH_CASE_KEY)))
			return pdc.method_10558(Protocol.BRUSH_CASE_TOOL_KEY).toUpperCase(Locale.ROOT);
		return itemId(custom).toUpperCase(Locale.ROOT);
	}

	private static String itemId(class_2487 custom) {
		String id = custom.method_10558("MMOITEMS_ITEM_ID");
		class_2487 pdc = publicValues(custom);
		// Fall back to the part after the namespace of the test item id
		if (id.isBlank() && pdc != null) {
			String fallback = pdc.method_10558("votiveartists:test_item_id");
			int colon = fallback.indexOf(':');
			// For example, "ns:brush" gives "brush", while "ns:" leaves the id blank.
			if (colon >= 0 && colon + 1 < fallback.length()) id = fallback.substring(colon + 1);
		}
		return id;
	}

	private static class_2487 publicValues(class_2487 custom) {
		return custom.method_10545("PublicBukkitValues") ? custom.method_10562("PublicBukkitValues") : null;
	}

	private static class_2487 customData(class_1799 stack) {
		// Null and empty stacks have no custom data.
		if (stack == null || stack.method_7960()) return null;
		class_9279 component = stack.method_57824(class_9334.field_49628);
		return component == null ? null : component.method_57463();
	}
}
