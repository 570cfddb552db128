// Stand-in for Minecraft's Box: an axis-aligned box, min and max ordered, and the segment tests on it.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    @Override
    public boolean equals(Object other) {
        // Compares each bound with ==, so 0.0 equals -0.0 and NaN never matches, where Minecraft's
        // Box compares each bound with Double.compare.
        return other instanceof class_238 box && box.field_1323 == field_1323 && box.field_1322 == field_1322
                && box.field_1321 == field_1321 && box.field_1320 == field_1320 && box.field_1325 == field_1325
                && box.field_1324 == field_1324;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(field_1323 + 3 * field_1322 + 7 * field_1321 + 11 * field_1320 + 13 * field_1325 + 17 * field_1324);
    }

    /** Where the segment from..to enters this box; empty when it misses or starts inside. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] entry = entry(0, 0, 0, from, to);
        return entry == null ? Optional.empty() : Optional.of(from.method_1019(to.method_1020(from).method_1021(entry[0])));
    }

    /** The first face of the boxes, moved to pos, that the segment from..to enters, or null. */
    public static class_3965 method_1010(Iterable<class_238> boxes, class_243 from, class_243 to, class_2338 pos) {
        double[] best = null;
        for (class_238 box : boxes) {
            double[] entry = box.entry(pos.x, pos.y, pos.z, from, to);
            if (entry != null && (best == null || entry[0] < best[0])) best = entry;
        }
        if (best == null) return null;
        class_243 delta = to.method_1020(from);
        double[] d = {delta.field_1352, delta.field_1351, delta.field_1350};
        int axis = (int) best[1];
        class_2350 side = switch (axis) {
            case 0 -> d[0] > 0 ? class_2350.field_11039 : class_2350.field_11034;
            case 1 -> d[1] > 0 ? class_2350.field_11033 : class_2350.field_11036;
            default -> d[2] > 0 ? class_2350.field_11043 : class_2350.field_11035;
        };
        return new class_3965(from.method_1019(delta.method_1021(best[0])), side, pos, false);
    }

    /** {fraction along the segment, axis entered through}, or null. */
    private double[] entry(double ox, double oy, double oz, class_243 from, class_243 to) {
        double[] s = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - s[0], to.field_1351 - s[1], to.field_1350 - s[2]};
        double[] min = {ox + field_1323, oy + field_1322, oz + field_1321};
        double[] max = {ox + field_1320, oy + field_1325, oz + field_1324};
        double enter = 0;
        double exit = 1;
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1.0E-12) {
                if (s[a] < min[a] || s[a] > max[a]) return null;
                continue;
            }
            double t1 = (min[a] - s[a]) / d[a];
            double t2 = (max[a] - s[a]) / d[a];
            if (Math.min(t1, t2) > enter) {
                enter = Math.min(t1, t2);
                axis = a;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return axis < 0 || enter > exit ? null : new double[]{enter, axis};
    }
}
