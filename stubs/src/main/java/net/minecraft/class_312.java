// Stand-in for Minecraft's Mouse: the cursor, and buttons and scrolling sent to the open screen or to the key bindings.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private int activeButton = -1;

    class_312(class_310 client) {
        this.client = client;
    }

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    /** A button press (action 1) or release (action 0). */
    public void method_1601(long window, int button, int action, int mods) {
        boolean press = action == 1;
        class_437 screen = client.field_1755;
        if (screen != null) {
            activeButton = press ? button : -1;
            // Screens get the raw cursor position here; Minecraft first scales it from window
            // pixels to GUI coordinates.
            if (press) screen.method_25402(x, y, button);
            else screen.method_25406(x, y, button);
            return;
        }
        class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button);
        class_304.method_1416(key, press);
        if (press) class_304.method_1420(key);
    }

    public void method_1600(long window, double x, double y) {
        double dx = x - this.x;
        double dy = y - this.y;
        this.x = x;
        this.y = y;
        if (client.field_1755 != null && activeButton != -1) client.field_1755.method_25403(x, y, activeButton, dx, dy);
    }

    public void method_1598(long window, double horizontal, double vertical) {
        // The scroll amount goes on unscaled, without the mouse wheel sensitivity option that
        // Minecraft applies.
        if (client.field_1755 != null) client.field_1755.method_25401(x, y, horizontal, vertical);
        else if (client.field_1724 != null) client.field_1724.method_31548().method_7373(vertical);
    }
}
