// Stand-in for Minecraft's WorldRenderer: only packed light lookup.
package net.minecraft;

public final class class_761 {
    private class_761() {
    }

    public static int method_23794(class_638 world, class_2338 pos) {
        return world.light(pos);
    }
}
