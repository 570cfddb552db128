/*
 * Reads a compound stored under PublicBukkitValues in the item component fetched through
 * class_9334.field_49628. All three public entry points depend on that lookup. The tooltip
 * callback inserts one row per entry of the brush list, highlighting the entry whose id matches
 * the selected-tool key. `isCase` recognises a case by either key, and `drawBadge` draws a small
 * texture over the slot when a tool is selected.
 */
package com.daldelin.artists.mod.client;

import com.daldelin.artists.common.Protocol;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_5251;
import net.minecraft.class_9334;

/**
 * Клиентская часть кейса с кистями: подсказка со всем содержимым кейса и значок
 * на предмете, когда в кейсе выбрана кисть.
 */
public final class BrushCaseClient
{
    /** Сторона значка в пикселях. */
    private static final int BADGE_SIZE = 8;

    /**
     * Drawn as a whole BADGE_SIZE by BADGE_SIZE texture in drawBadge.
     */
    private static final class_2960 BADGE =
        class_2960.method_60655(
            "votiveartists", "textures/gui/brush_case_badge.png");

    private BrushCaseClient() {}

    public static void register()
    {
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) ->
        {
            var pdc = values(stack);
            // Items without that compound or without the brush list keep their tooltip unchanged.
            if (pdc == null || !pdc.method_10545(Protocol.BRUSH_CASE_KEY)) return;

            var selected = pdc.method_10558(Protocol.BRUSH_CASE_TOOL_KEY);
            // Type 10 is the NBT compound type, so the list is read as compound entries.
            var brushes = pdc.method_10554(Protocol.BRUSH_CASE_KEY, 10);
            // Rows are inserted from index 1, right after the first tooltip line, in list order.
            int line = 1;
            if (brushes.isEmpty())
            {
                lines.add(line, class_2561.method_43470("Пусто").method_27692(class_124.field_1063));
                return;
            }

            for (int i = 0; i < brushes.size(); i++)
            {
                var b = brushes.method_10602(i);
                var id = b.method_10558(Protocol.BRUSH_CASE_ID);
                // The selected id is matched without regard to case.
                boolean active = id.equalsIgnoreCase(selected);
                // У выбранной кисти актуальные цвет и запас лежат в плоских ключах самого кейса.
                var f = active ? pdc : b;
                int color = f.method_10550("votiveartists:brush_color");
                // The colour dot is shown only when the colour is non-zero and units are positive.
                // Alpha is stripped below, so 0xFF00FF00 is shown as 0x00FF00.
                boolean hasColor = color != 0 && f.method_10550("votiveartists:brush_units") > 0;
                var row = class_2561.method_43470(active ? "▸ " : "  ")
                    .method_27692(active ? class_124.field_1054 : class_124.field_1063)
                    .method_10852(class_2561.method_43470(b.method_10558(Protocol.BRUSH_CASE_NAME))
                        .method_27692(active ? class_124.field_1068 : class_124.field_1080));
                if (hasColor)
                {
                    row.method_10852(class_2561.method_43470(" ●").method_10862(class_2583.field_24360
                        .method_27703(class_5251.method_27717(color & 0xFFFFFF))));
                }
                // Incrementing after each insert keeps later brushes below earlier ones.
                lines.add(line++, row);
            }
        });
    }

    /** Кейс узнаётся по списку кистей или по ключу выбранной кисти. */
    public static boolean isCase(class_1799 stack)
    {
        var pdc = values(stack);
        return pdc != null && (pdc.method_10545(Protocol.BRUSH_CASE_KEY)
            || pdc.method_10545(Protocol.BRUSH_CASE_TOOL_KEY));
    }

    /** Значок выбранной кисти в левом нижнем углу слота. */
    public static void drawBadge(class_332 gfx,
        class_1799 stack, int x, int y)
    {
        var pdc = values(stack);
        // No badge is drawn when the selected-tool key is empty or absent.
        if (pdc == null || pdc.method_10558(Protocol.BRUSH_CASE_TOOL_KEY).isEmpty()) return;
        // The push and pop pair keeps the z translation from leaking into later drawing.
        gfx.method_51448().method_22903();
        // Поднимаем значок над уже нарисованным предметом.
        gfx.method_51448().method_46416(0, 0, 200);
        RenderSystem.enableBlend();
        // y + 16 - 8 places the badge in the lower half of a 16-pixel slot, at its left edge.
        gfx.method_25290(BADGE, x, y + 16 - BADGE_SIZE, 0, 0, BADGE_SIZE, BADGE_SIZE, BADGE_SIZE, BADGE_SIZE);
        RenderSystem.disableBlend();
        gfx.method_51448().method_22909();
    }

    private static class_2487 values(class_1799 stack)
    {
        if (stack == null || stack.method_7960()) return null;
        var data = stack.method_57824(class_9334.field_49628);
        if (data == null) return null;
        var root = data.method_57463();
        // Tag type 10 again means compound; any other type yields null.
        return root.method_10573("PublicBukkitValues", 10)
            ? root.method_10562("PublicBukkitValues") : null;
    }
}
