// Stand-in for Minecraft's GameOptions: the default key bindings and the options the mod reads.
package net.minecraft;

public class class_315 {
    private static final class_3675.class_307 KEY = class_3675.class_307.field_1668;

    /**
     * Unlike Minecraft, there is no attack binding, so a left click with no screen open changes no
     * binding.
     */
    public final class_304 field_1894 = new class_304("key.forward", KEY, 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", KEY, 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", KEY, 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", KEY, 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", KEY, 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", KEY, 340, "key.categories.movement");
    public final class_304 field_1822 = new class_304("key.inventory", KEY, 69, "key.categories.inventory");
    public final class_304 field_1831 = new class_304("key.swapOffhand", KEY, 70, "key.categories.inventory");
    public final class_304 field_1869 = new class_304("key.drop", KEY, 81, "key.categories.inventory");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1890 = new class_304("key.chat", KEY, 84, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", KEY, 47, "key.categories.multiplayer");
    public final class_304 field_1824 = new class_304("key.togglePerspective", KEY, 294, "key.categories.misc");
    public final class_304[] field_1852 = new class_304[9];
    public boolean field_1842;

    private final class_7172<Double> mouseSensitivity = new class_7172<>(0.5);
    private final class_7172<Boolean> invertYMouse = new class_7172<>(false);
    private final class_7172<Integer> fov = new class_7172<>(70);

    public class_315() {
        for (int slot = 0; slot < 9; slot++) {
            field_1852[slot] = new class_304("key.hotbar." + (slot + 1), KEY, 49 + slot, "key.categories.inventory");
        }
    }

    public class_7172<Double> method_42495() {
        return mouseSensitivity;
    }

    public class_7172<Boolean> method_42438() {
        return invertYMouse;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }
}
