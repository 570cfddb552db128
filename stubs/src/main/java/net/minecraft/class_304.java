// Stand-in for Minecraft's KeyBinding: a bound key, its pressed state and its count of presses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<class_3675.class_306, class_304> BY_KEY = new HashMap<>();

    public final class_3675.class_306 field_1655;
    private boolean pressed;
    private int timesPressed;

    /**
     * The translation key and category are dropped here; Minecraft's KeyBinding keeps both.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.field_1655 = type.method_1447(code);
        BY_KEY.put(field_1655, this);
    }

    /** Forgets every binding; a fresh client binds its own. */
    public static void clearAll() {
        BY_KEY.clear();
    }

    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = BY_KEY.get(key);
        if (binding != null) binding.timesPressed++;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = BY_KEY.get(key);
        if (binding != null) binding.method_23481(pressed);
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == -1
                ? field_1655.type() == class_3675.class_307.field_1671 && field_1655.code() == scanCode
                : field_1655.type() == class_3675.class_307.field_1668 && field_1655.code() == keyCode;
    }
}
