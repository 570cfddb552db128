/*
 * Provides a screen that keeps the world visible and turns mouse and keyboard into pen input. A
 * left press marks the pen down and notifies DirectPaintingController, a right drag turns the
 * player, scrolling and hotbar keys change the selected slot, and movement-style keys close the
 * screen. Opening sets a crosshair cursor and calls Tablet.penOpened; removal restores the default
 * cursor, clears both button flags and calls Tablet.penClosed. A tick check closes the screen when
 * the player or world is gone or the player is no longer alive.
 */
package com.daldelin.artists.mod.tablet;

import com.daldelin.artists.mod.chalk.ChalkCaseClient;
import com.daldelin.artists.mod.client.DirectPaintingController;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Pen mode: a crosshair cursor over the world, left button paints, right-button drag turns the
 * camera and scrolling moves through the hotbar.
 */
public final class PenModeScreen extends class_437 {
    /**
     * Shared by every instance and created on the first open; nothing here destroys it, so later
     * opens reuse the same handle.
     */
    private static long crosshairCursor;
    /**
     * Left-button state, which down() reports only while the tablet's ink is inactive.
     */
    private boolean mouseDown;
    /**
     * True while the right button is held; drags turn the camera only while it is set.
     */
    private boolean turning;

    PenModeScreen() {
        super(class_2561.method_43470("Перо"));
    }

    /**
     * With an active tablet pen, its contact counts as down; otherwise the held left mouse button.
     */
    public boolean down() {
        return Tablet.inkActive() ? Tablet.inkContact() : mouseDown;
    }

    @Override
    protected void method_25426() {
        // Zero means not yet created; if creation returns zero, the cursor change below is skipped
        // and creation is tried again on the next open.
        if (crosshairCursor == 0L) {
            crosshairCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_CROSSHAIR_CURSOR);
        }
        if (field_22787 != null && crosshairCursor != 0L) {
            GLFW.glfwSetCursor(field_22787.method_22683().method_4490(), crosshairCursor);
        }
        Tablet.penOpened();
    }

    @Override
    public void method_25432() {
        // Clearing both flags keeps a reopened screen from starting in a pressed or turning state
        // when the release never reached this screen.
        mouseDown = false;
        turning = false;
        // Back to the default cursor.
        if (field_22787 != null) {
            GLFW.glfwSetCursor(field_22787.method_22683().method_4490(), 0L);
        }
        Tablet.penClosed();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // No background: the world stays visible.
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Every button press is consumed, but only the left and right buttons change state.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            mouseDown = true;
            DirectPaintingController.penPressed();
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            turning = true;
        }
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            mouseDown = false;
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            turning = false;
        }
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (turning && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && field_22787 != null && field_22787.field_1724 != null) {
            double scale = field_22787.method_22683().method_4495();
            // The sensitivity option s becomes 0.6s + 0.2, which is cubed and multiplied by 8; at
            // s = 0.5 that is 0.5³ × 8 = 1, so the drag delta times the window scale passes
            // straight through.
            double sensitivity = field_22787.field_1690.method_42495().method_41753() * 0.6 + 0.2;
            double factor = sensitivity * sensitivity * sensitivity * 8.0;
            // With the invert option set, vertical motion is negated before it reaches the player.
            int invert = field_22787.field_1690.method_42438().method_41753() ? -1 : 1;
            field_22787.field_1724.method_5872(deltaX * scale * factor, deltaY * scale * factor * invert);
            return true;
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Only non-zero vertical scroll is forwarded; horizontal scroll is ignored, and the event
        // is still consumed.
        if (field_22787 != null && field_22787.field_1724 != null && vertical != 0) {
            field_22787.field_1724.method_31548().method_7373(vertical);
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (field_22787 == null) {
            return false;
        }
        // The chalk case handler sees the key first, then the hotbar bindings, then the leave
        // keys, and only unmatched keys reach the superclass.
        if (ChalkCaseClient.press(class_3675.method_15985(keyCode, scanCode))) {
            return true;
        }
        class_315 options = field_22787.field_1690;
        // A key matching the binding at index slot writes that index into field_7545; with no
        // player the key is still consumed.
        for (int slot = 0; slot < options.field_1852.length; slot++) {
            if (options.field_1852[slot].method_1417(keyCode, scanCode)) {
                if (field_22787.field_1724 != null) {
                    field_22787.field_1724.method_31548().field_7545 = slot;
                }
                return true;
            }
        }
        // Movement, inventory, drop, chat and similar keys leave pen mode.
        class_304[] leave = {
                options.field_1832, options.field_1894, options.field_1881, options.field_1913,
                options.field_1849, options.field_1903, options.field_1822, options.field_1890,
                options.field_1845, options.field_1869, options.field_1831, options.field_1824
        };
        for (class_304 key : leave) {
            // A matching key closes the screen and is consumed so it does not act a second time.
            if (key.method_1417(keyCode, scanCode)) {
                method_25419();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25393() {
        // Leave when there is no player or world, or the player has died.
        if (field_22787 != null && (field_22787.field_1724 == null || field_22787.field_1687 == null || !field_22787.field_1724.method_5805())) {
            method_25419();
        }
    }
}
