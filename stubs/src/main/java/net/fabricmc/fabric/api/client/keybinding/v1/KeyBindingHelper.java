// Stand-in for Fabric API's KeyBindingHelper.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /** The binding is live once made; registering it only hands it back. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return keyBinding.field_1655;
    }
}
