// Stand-in for Minecraft's Blocks: the few a session places.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248("air", false);
    public static final class_2248 field_10340 = new class_2248("stone", false);
    public static final class_2248 field_10179 = new class_2248("note_block", false);
    public static final class_2248 field_10034 = new class_2248("chest", true);

    private class_2246() {
    }
}
