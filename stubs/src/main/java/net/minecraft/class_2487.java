// Stand-in for Minecraft's NbtCompound: a map of ints, strings, int arrays, compounds and lists.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    /** Type ids as Minecraft numbers them: 3 int, 8 string, 9 list, 10 compound, 11 int array. */
    public boolean method_10573(String key, int type) {
        Object value = values.get(key);
        int actual = value instanceof Integer ? 3 : value instanceof String ? 8 : value instanceof class_2499 ? 9
                : value instanceof class_2487 ? 10 : value instanceof int[] ? 11 : 0;
        return actual != 0 && actual == type;
    }

    public int method_10550(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public String method_10558(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public int[] method_10561(String key) {
        return values.get(key) instanceof int[] value ? value : new int[0];
    }

    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 value ? value : new class_2487();
    }

    /** A list of compounds (type 10); any other type reads as empty. */
    public class_2499 method_10554(String key, int type) {
        return values.get(key) instanceof class_2499 value && type == 10 ? value : new class_2499();
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_10539(String key, int[] value) {
        values.put(key, value.clone());
    }

    /** Puts a compound or a list. */
    public void method_10566(String key, Object element) {
        // Anything but a compound or list throws here, where Minecraft's NbtCompound accepts any
        // tag.
        if (!(element instanceof class_2487 || element instanceof class_2499)) throw new IllegalArgumentException(key);
        values.put(key, element);
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    static Object copyOf(Object value) {
        if (value instanceof class_2487 compound) return compound.method_10553();
        if (value instanceof class_2499 list) {
            class_2499 copy = new class_2499();
            for (class_2487 element : list) copy.add(element.method_10553());
            return copy;
        }
        return value instanceof int[] array ? array.clone() : value;
    }
}
