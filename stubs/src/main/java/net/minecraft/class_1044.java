// Stand-in for Minecraft's AbstractTexture.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    /**
     * This stub sets no filter.
     */
    public void method_4527(boolean blur, boolean mipmap) {
    }

    public void method_23207() {
    }

    @Override
    public void close() {
    }
}
