// Stand-in for Minecraft's ComponentType: a typed key of an item's components.
package net.minecraft;

public final class class_9331<T> {
}
