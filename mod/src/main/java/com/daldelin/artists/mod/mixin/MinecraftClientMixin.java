package com.daldelin.artists.mod.mixin;

import com.daldelin.artists.mod.client.DirectPaintingController;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Item use: palette clicks, a use claimed over a canvas or chalk, sneak-use close and pen entry. */
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void votiveartists$doItemUse(CallbackInfo ci) {
        if (DirectPaintingController.consumeUse()) ci.cancel();
    }
}
