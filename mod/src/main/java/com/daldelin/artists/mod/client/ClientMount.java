package com.daldelin.artists.mod.client;

import com.daldelin.artists.common.CanvasSize;

import java.util.UUID;

import net.minecraft.class_1923;

/**
 * Примонтированный планшет на клиенте: упакованная позиция, поворот, размер
 * холста и его ревизия.
 */
public record ClientMount(
    UUID paintingId,
    long pos,
    byte rotation,
    byte offset,
    byte yaw,
    CanvasSize size,
    int revision,
    boolean baked,
    boolean decor
)
{
    /**
     * The top 26 bits hold x, the next 26 hold z, and the low 12 hold y. The shifts sign-extend
     * each field, so y ranges from -2048 to 2047.
     */
    public int x() { return (int) (pos >> 38); }

    public int y() { return (int) (pos << 52 >> 52); }

    public int z() { return (int) (pos << 26 >> 38); }

    /** Ключ чанка, в котором стоит планшет. */
    public long chunk() { return class_1923.method_8331(x() >> 4, z() >> 4); }
}
