// Stand-in for Minecraft's Keyboard: keys go to the open screen, else to the key bindings.
package net.minecraft;

public class class_309 {
    private final class_310 client;

    class_309(class_310 client) {
        this.client = client;
    }

    /** Action 1 presses, 2 repeats, 0 releases. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action != 0) screen.method_25404(key, scancode, modifiers);
            return;
        }
        class_3675.class_306 bound = class_3675.method_15985(key, scancode);
        class_304.method_1416(bound, action != 0);
        if (action == 1) class_304.method_1420(bound);
    }
}
