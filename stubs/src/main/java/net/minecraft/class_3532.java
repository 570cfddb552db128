// Stand-in for Minecraft's MathHelper.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /**
     * Exact here; Minecraft's approximates with a lookup table.
     */
    public static double method_15349(double y, double x) {
        return Math.atan2(y, x);
    }
}
