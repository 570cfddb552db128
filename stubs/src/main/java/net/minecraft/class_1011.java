// Stand-in for Minecraft's NativeImage: pixels kept in memory, in ABGR as Minecraft stores them.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public void method_4305(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    public int method_4315(int x, int y) {
        return pixels()[index(x, y)];
    }

    /** Uploads a region to the GPU; there is none, so this only checks the region. */
    public void method_4312(int level, int offsetX, int offsetY, int unpackSkipPixels, int unpackSkipRows,
            int regionWidth, int regionHeight, boolean blur, boolean clamp) {
        index(unpackSkipPixels, unpackSkipRows);
        index(unpackSkipPixels + regionWidth - 1, unpackSkipRows + regionHeight - 1);
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException(x + "," + y + " outside " + width + "x" + height);
        return y * width + x;
    }
}
