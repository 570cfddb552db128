// Stand-in for Minecraft's ClientChunkManager: which chunks are loaded.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_631 {
    private final Set<Long> loaded = new HashSet<>();

    public boolean method_12123(int x, int z) {
        return loaded.contains(class_1923.method_8331(x, z));
    }

    /** The host session marks a chunk loaded or unloaded. */
    public void setLoaded(int x, int z, boolean value) {
        if (value) loaded.add(class_1923.method_8331(x, z));
        else loaded.remove(class_1923.method_8331(x, z));
    }
}
