// Stand-in for Minecraft's Camera: first person, at the player's eyes with its rotation.
package net.minecraft;

public class class_4184 {
    private final class_310 client;

    class_4184(class_310 client) {
        this.client = client;
    }

    public class_243 method_19326() {
        return client.field_1724 == null ? new class_243(0, 0, 0) : client.field_1724.method_33571();
    }

    public float method_19330() {
        return client.field_1724 == null ? 0 : client.field_1724.method_36454();
    }

    public float method_19329() {
        return client.field_1724 == null ? 0 : client.field_1724.method_36455();
    }
}
