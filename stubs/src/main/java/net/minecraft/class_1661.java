// Stand-in for Minecraft's PlayerInventory: the nine hotbar slots and the selected one.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    public final class_1799[] field_7547 = new class_1799[9];
    public int field_7545;

    class_1661() {
        Arrays.fill(field_7547, class_1799.field_8037);
    }

    /** Scrolling up moves left, wrapping around the hotbar. */
    public void method_7373(double scrollAmount) {
        field_7545 = Math.floorMod(field_7545 - (int) Math.signum(scrollAmount), 9);
    }
}
