/*
 * Adds painting metadata to item tooltips through one Fabric tooltip callback. The callback goes
 * from the stack's component to its compound tag, then into the nested "PublicBukkitValues"
 * compound, and reads the votiveartists keys from there. Each call to register() adds another
 * listener, so calling it twice would show every line twice.
 */
package com.daldelin.artists.mod.client;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Shows painting PDC metadata in the tooltip on mouse hover. */
public final class PaintingTooltip {
    private PaintingTooltip() {}

    public static void register() {
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (!type.method_8035()) return; // advanced mode only
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            if (cd == null) return;
            class_2487 tag = cd.method_57461();
            if (!tag.method_10545("PublicBukkitValues")) return;
            class_2487 pdc = tag.method_10562("PublicBukkitValues");
            String id = pdc.method_10558("votiveartists:painting_id");
            // A blank painting id ends the callback before any line is added, so owner, artist and
            // baker lines appear only on stacks that carry an id.
            if (id.isBlank()) return;
            lines.add(class_2561.method_43470("Painting ID: " + id).method_27692(class_124.field_1063));
            add(lines, "Owner: ", pdc.method_10558("votiveartists:owner_name"));
            add(lines, "Owner UUID: ", pdc.method_10558("votiveartists:owner_id"));
            add(lines, "Artists: ", pdc.method_10558("votiveartists:artists"));
            add(lines, "Artist IDs: ", pdc.method_10558("votiveartists:artist_ids"));
            add(lines, "Baked by: ", pdc.method_10558("votiveartists:baker"));
            add(lines, "Baker UUID: ", pdc.method_10558("votiveartists:baker_id"));
            // Revision is shown only when its key exists, while the string fields above are shown
            // only when non-blank.
            if (pdc.method_10545("votiveartists:revision"))
                lines.add(class_2561.method_43470("Revision: " + pdc.method_10550("votiveartists:revision"))
                        .method_27692(class_124.field_1063));
        });
    }

    /**
     * Shared formatter for the optional string fields: a blank value adds nothing, so absent owner
     * or baker data leaves no empty label behind.
     */
    private static void add(List<class_2561> lines, String label, String value) {
        if (!value.isBlank())
            lines.add(class_2561.method_43470(label + value).method_27692(class_124.field_1063));
    }
}
