// Stand-in for Minecraft's ChunkSectionPos packing: x and z 22 bits, y 20 bits, each sign-extended back.
package net.minecraft;

public final class class_4076 {
    private class_4076() {
    }

    public static long method_18685(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public static int method_18686(long packed) {
        return (int) (packed >> 42);
    }

    public static int method_18689(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int method_18690(long packed) {
        return (int) (packed << 22 >> 42);
    }
}
