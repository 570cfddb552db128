/*
 * Intercepts key events before the game handles them, so the chalk case can take its colour keys
 * while no screen is open. A press the case accepts is cancelled, and so is every repeat of a key
 * the case claims; releases always pass through.
 */
package com.daldelin.artists.mod.mixin;

import com.daldelin.artists.mod.chalk.ChalkCaseClient;

import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Case keys in the world: a press the case claims steps its colour, and its repeats go nowhere else. */
@Mixin(class_309.class)
public abstract class KeyboardMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void votiveartists$onKey(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // While a screen is open (field_1755 set), keys go on unchanged, so typing in menus or
        // chat never steps the colour.
        if (class_310.method_1551().field_1755 != null) return;
        class_3675.class_306 pressed = class_3675.method_15985(key, scancode);
        // A press is cancelled only when press() steps the case; a repeat is cancelled only when
        // claims() owns that key, so a held key does not also reach its normal binding.
        if (action == GLFW.GLFW_PRESS ? ChalkCaseClient.press(pressed)
                : action == GLFW.GLFW_REPEAT && ChalkCaseClient.claims(pressed)) ci.cancel();
    }
}
