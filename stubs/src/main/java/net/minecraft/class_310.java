// Stand-in for Minecraft's client (MinecraftClient): its world, player, options, screen and one tick; the host session drives it.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    /** How far the crosshair raycast reaches, in blocks. */
    public static final double REACH = 4.5;
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_315 field_1690;
    public final class_757 field_1773 = new class_757(this);
    public final class_312 field_1729 = new class_312(this);
    public final class_309 field_1774 = new class_309(this);
    private final class_1060 textures = new class_1060();
    private final class_1041 window = new class_1041(1L, 854, 480);
    private final class_9779 tickCounter = new class_9779();
    private class_634 networkHandler;

    /** A fresh client becomes the instance, with fresh key bindings. */
    public class_310() {
        class_304.clearAll();
        field_1690 = new class_315();
        RenderSystem.initRenderThread();
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_9779 method_60646() {
        return tickCounter;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void setNetworkHandler(class_634 handler) {
        this.networkHandler = handler;
    }

    /** Runs the task now: the host session runs everything on the client thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * A null screen simply closes here, where Minecraft's setScreen opens the title screen instead
     * when there is no world.
     */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4480(), window.method_4507());
    }

    /**
     * The crosshair target is set here each tick with fixed reach and blocks only; Minecraft sets
     * it from the game renderer and also targets entities.
     */
    public void method_1574() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (field_1724 != null && field_1687 != null) {
            class_243 eye = field_1724.method_33571();
            class_243 end = eye.method_1019(field_1724.method_5828(1.0F).method_1021(REACH));
            field_1765 = field_1687.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17559,
                    class_3959.class_242.field_1348, field_1724));
        }
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
