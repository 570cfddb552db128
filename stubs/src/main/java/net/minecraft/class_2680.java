// Stand-in for Minecraft's BlockState: a block and its shape as boxes.
package net.minecraft;

import java.util.List;

public class class_2680 {
    private static final class_238 CUBE = new class_238(0, 0, 0, 1, 1, 1);

    private final class_2248 block;
    private final class_265 shape;

    public class_2680(class_2248 block, class_265 shape) {
        this.block = block;
        this.shape = shape;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    /** A screen handler factory for blocks that open a screen (a chest), else null. */
    public Object method_26196(class_638 world, class_2338 pos) {
        return block.opensScreen() ? block : null;
    }

    public class_265 method_26220(class_638 world, class_2338 pos) {
        return shape;
    }

    public boolean method_26234(class_638 world, class_2338 pos) {
        return shape.method_1090().equals(List.of(CUBE));
    }
}
