// Stand-in for Minecraft's Window: a size and a handle that no native window backs.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private final int width;
    private final int height;

    public class_1041(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public long method_4490() {
        return handle;
    }

    public double method_4495() {
        return 1.0;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }
}
