package com.daldelin.artists.common;

import java.util.List;

/** Pigment-style colour mixing: each colour is converted from RGB to RYB, the RYB values are
 *  averaged by weight, and the result is converted back to RGB, so blue + yellow gives green
 *  as with paint.
 *
 *  <p>Static and pure ({@code common}), so it runs identically on server and client. */
public final class PigmentMixer {
    private PigmentMixer() {}

    /** Mixes RGB colours by weight (negative weights count as 0); the result has 0xff alpha.
     *  Invalid input or a total weight of 0 → 0. */
    public static int mix(List<Integer> colors, List<Integer> weights) {
        if (colors == null || weights == null || colors.isEmpty() || colors.size() != weights.size()) return 0;
        double r = 0, y = 0, b = 0, total = 0;
        for (int i = 0; i < colors.size(); i++) {
            double w = Math.max(0, weights.get(i));
            if (w == 0) continue;
            int c = colors.get(i);
            double[] ryb = rgbToRyb((c >> 16 & 0xff) / 255.0, (c >> 8 & 0xff) / 255.0, (c & 0xff) / 255.0);
            r += w * ryb[0]; y += w * ryb[1]; b += w * ryb[2];
            total += w;
        }
        if (total == 0) return 0;
        r /= total; y /= total; b /= total;
        double[] rgb = rybToRgb(r, y, b);
        return 0xff000000 | (channel(rgb[0]) << 16) | (channel(rgb[1]) << 8) | channel(rgb[2]);
    }

    /** The 0..255 byte of one 0..1 channel, clamped. */
    private static int channel(double v) {
        return Math.clamp((int) Math.round(v * 255.0), 0, 255);
    }

    private static double[] rgbToRyb(double r, double g, double b) {
        double white = Math.min(r, Math.min(g, b));
        r -= white; g -= white; b -= white;
        double maxGreen = Math.max(r, Math.max(g, b));
        double yellow = Math.min(r, g);
        r -= yellow; g -= yellow;
        if (b > 0 && g > 0) { b /= 2.0; g /= 2.0; }
        yellow += g; b += g;
        double maxYellow = Math.max(r, Math.max(yellow, b));
        if (maxYellow > 0) { double n = maxGreen / maxYellow; r *= n; yellow *= n; b *= n; }
        return new double[] { r + white, yellow + white, b + white };
    }

    private static double[] rybToRgb(double r, double y, double b) {
        double white = Math.min(r, Math.min(y, b));
        r -= white; y -= white; b -= white;
        double maxYellow = Math.max(r, Math.max(y, b));
        double green = Math.min(y, b);
        y -= green; b -= green;
        if (b > 0 && green > 0) { b *= 2.0; green *= 2.0; }
        r += y; green += y;
        double maxGreen = Math.max(r, Math.max(green, b));
        if (maxGreen > 0) { double n = maxYellow / maxGreen; r *= n; green *= n; b *= n; }
        return new double[] { r + white, green + white, b + white };
    }

}
