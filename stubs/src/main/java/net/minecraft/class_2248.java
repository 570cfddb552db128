// Stand-in for Minecraft's Block: whether it opens a screen, and its default state (no shape for air, else a full cube).
package net.minecraft;

import java.util.List;

public class class_2248 {
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private final boolean screen;
    private final class_2680 defaultState;

    /** A solid block: a full cube unless it is air. */
    public class_2248(String name, boolean screen) {
        this.screen = screen;
        this.defaultState = new class_2680(this, name.equals("air") ? new class_265(List.of()) : FULL_CUBE);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    boolean opensScreen() {
        return screen;
    }
}
