// Stand-in for Minecraft's ClientPlayNetworkHandler: present while joined.
package net.minecraft;

public class class_634 {
}
