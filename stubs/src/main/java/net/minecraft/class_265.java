// Stand-in for Minecraft's VoxelShape: the boxes of a block's shape in block space.
package net.minecraft;

import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<class_238> method_1090() {
        return boxes;
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }
}
