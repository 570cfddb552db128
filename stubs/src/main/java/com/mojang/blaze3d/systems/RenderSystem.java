// Stand-in for Blaze3D's RenderSystem: the render thread is the one that made the client; calls recorded elsewhere wait for the next frame.
package com.mojang.blaze3d.systems;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static final ConcurrentLinkedQueue<Runnable> CALLS = new ConcurrentLinkedQueue<>();
    private static Thread renderThread;

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
        CALLS.clear();
    }

    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(Runnable call) {
        CALLS.add(call);
    }

    /** Runs the recorded calls; the host session does this at the start of each frame. */
    public static void replayQueue() {
        for (Runnable call; (call = CALLS.poll()) != null; ) call.run();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
