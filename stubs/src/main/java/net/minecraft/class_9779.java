// Stand-in for Minecraft's RenderTickCounter: frames fall on whole ticks.
package net.minecraft;

public class class_9779 {
    public float method_60637(boolean ignoreFreeze) {
        return 1.0F;
    }
}
