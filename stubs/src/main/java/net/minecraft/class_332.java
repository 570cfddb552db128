// Stand-in for Minecraft's DrawContext: records what it draws.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class class_332 {
    /** One textured rectangle, with the z its matrices put it at. */
    public record Draw(class_2960 texture, int x, int y, int width, int height, float z) {
    }

    private final class_4587 matrices = new class_4587();
    public final List<Draw> drawn = new ArrayList<>();

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        float z = matrices.method_23760().method_23761().transformPosition(new Vector3f()).z;
        drawn.add(new Draw(texture, x, y, width, height, z));
    }

    /** Draws a slot's item: the item itself is recorded under its name's id, with no count text. */
    public void method_51432(class_327 textRenderer, class_1799 stack, int x, int y, String countOverride) {
        if (!stack.method_7960()) drawn.add(new Draw(class_2960.method_60656("item/" + stack.method_7909()), x, y, 16, 16, 0));
    }
}
