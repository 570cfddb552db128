/*
 * Drawing tools a stroke can use, including erasing and blending.
 */
package com.daldelin.artists.common;

public enum Medium {
    PENCIL,
    CHARCOAL,
    PAINT,
    PENCIL_ERASER,
    BLEND
}
