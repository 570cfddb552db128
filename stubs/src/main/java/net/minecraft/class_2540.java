// Stand-in for Minecraft's PacketByteBuf: a growing byte buffer with a read index.
package net.minecraft;

import java.util.Arrays;

public class class_2540 {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public class_2540 method_52983(byte[] source) {
        if (writerIndex + source.length > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + source.length));
        System.arraycopy(source, 0, bytes, writerIndex, source.length);
        writerIndex += source.length;
        return this;
    }

    public class_2540 method_52979(byte[] target) {
        if (target.length > readableBytes()) throw new IndexOutOfBoundsException("read past the end");
        System.arraycopy(bytes, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }
}
