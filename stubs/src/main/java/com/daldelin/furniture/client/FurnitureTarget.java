// Stand-in for the furniture mod's FurnitureTarget: the piece a sneaking use last aimed at.
package com.daldelin.furniture.client;

public final class FurnitureTarget {
    private static boolean set;
    private static long pos;
    private static int subKey;

    private FurnitureTarget() {
    }

    public static void set(long pos, int subKey) {
        FurnitureTarget.set = true;
        FurnitureTarget.pos = pos;
        FurnitureTarget.subKey = subKey;
    }

    public static boolean has() {
        return set;
    }

    public static long pos() {
        return pos;
    }

    public static int subKey() {
        return subKey;
    }

    public static void clear() {
        set = false;
        pos = 0;
        subKey = 0;
    }
}
