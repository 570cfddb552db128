/*
 * Adds the brush case badge to item slots: the hook runs when the slot drawing method ends, so the
 * badge lands over everything that method drew for the stack.
 */
package com.daldelin.artists.mod.mixin;

import com.daldelin.artists.mod.client.BrushCaseClient;

import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The brush case badge, drawn over the slot after the item. */
@Mixin(class_332.class)
public abstract class DrawContextMixin {
    /**
     * TAIL puts the badge after the target's own drawing; the text renderer and count override are
     * only taken to match its signature.
     */
    @Inject(method = "method_51432", at = @At("TAIL"))
    private void votiveartists$drawBadge(class_327 textRenderer, class_1799 stack, int x, int y, String countOverride, CallbackInfo ci) {
        // The cast through Object passes this mixin as the draw context it is merged into.
        BrushCaseClient.drawBadge((class_332) (Object) this, stack, x, y);
    }
}
