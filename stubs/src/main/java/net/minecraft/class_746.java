// Stand-in for Minecraft's ClientPlayerEntity: position, look, sneaking from the sneak key, hotbar, health and messages.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 {
    private final class_310 client;
    private final class_1661 inventory = new class_1661();
    /** Chat lines, then action-bar lines, as the player was sent them. */
    public final List<class_2561> chat = new ArrayList<>();
    public final List<class_2561> actionBar = new ArrayList<>();
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    public float field_5982;
    public float field_6004;
    private float health = 20;

    public class_746(class_310 client) {
        this.client = client;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public boolean method_5715() {
        return client.field_1690.field_1832.method_1434();
    }

    public float method_18381(class_4050 pose) {
        return pose == class_4050.field_18081 ? 1.27F : 1.62F;
    }

    /**
     * Eye height follows the sneak key at once; Minecraft takes it from the pose, which changes
     * only on a tick.
     */
    public double method_23320() {
        return y + method_18381(method_5715() ? class_4050.field_18081 : class_4050.field_18076);
    }

    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    public double method_5649(double x, double y, double z) {
        return method_19538().method_1025(new class_243(x, y, z));
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** The unit look vector: yaw 0 faces +z, pitch 90 faces down. */
    public class_243 method_5828(float tickDelta) {
        // tickDelta is ignored; Minecraft interpolates from the previous pitch and yaw by it.
        double p = Math.toRadians(pitch);
        double w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** Turns by cursor movement, 0.15 degrees a unit, pitch held within ±90. */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        // Minecraft also moves the previous pitch and yaw by the same amounts; this stub leaves
        // them unchanged.
        pitch = Math.clamp(pitch + (float) cursorDeltaY * 0.15F, -90F, 90F);
        yaw += (float) cursorDeltaX * 0.15F;
    }

    public boolean method_5805() {
        return health > 0;
    }

    public void method_6033(float health) {
        this.health = health;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1799 method_6047() {
        return inventory.field_7547[inventory.field_7545];
    }

    public void method_7353(class_2561 message, boolean overlay) {
        (overlay ? actionBar : chat).add(message);
    }
}
