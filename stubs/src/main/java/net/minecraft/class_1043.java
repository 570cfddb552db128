// Stand-in for Minecraft's NativeImageBackedTexture: a texture over an image in memory.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        if (image == null) throw new IllegalStateException("no image to upload");
    }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
