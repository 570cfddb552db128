// Stand-in for Minecraft's ClientWorld: block states, light and the block raycast.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_638 {
    /** Full block and sky light, packed as Minecraft packs it. */
    public static final int FULL_LIGHT = 0xF000F0;

    private final class_631 chunks = new class_631();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, Integer> light = new HashMap<>();

    public class_631 method_2935() {
        return chunks;
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    public void setBlockState(class_2338 pos, class_2680 state) {
        blocks.put(pos.method_10062(), state);
    }

    public void setLight(class_2338 pos, int packed) {
        light.put(pos.method_10062(), packed);
    }

    int light(class_2338 pos) {
        return light.getOrDefault(pos, FULL_LIGHT);
    }

    /** The nearest box face the segment enters, or a miss at its end. */
    public class_3965 method_17742(class_3959 context) {
        class_3965 nearest = null;
        for (Map.Entry<class_2338, class_2680> entry : blocks.entrySet()) {
            class_2338 pos = entry.getKey();
            // Tests only each stored block's bounding box; Minecraft walks the segment and uses
            // the shape type the context asks for.
            class_3965 hit = class_238.method_1010(entry.getValue().method_26220(this, pos).method_1090(), context.start, context.end, pos);
            if (hit != null && (nearest == null || context.start.method_1025(hit.method_17784()) < context.start.method_1025(nearest.method_17784()))) {
                nearest = hit;
            }
        }
        if (nearest != null) return nearest;
        class_243 end = context.end;
        // Minecraft sets a miss's side from the segment's direction; here it is always one fixed
        // side.
        return class_3965.method_17778(end, class_2350.field_11036, new class_2338((int) Math.floor(end.field_1352),
                (int) Math.floor(end.field_1351), (int) Math.floor(end.field_1350)));
    }
}
