// Stand-in for Brigadier's ArgumentType: parses one space-separated word.
package com.mojang.brigadier.arguments;

@FunctionalInterface
public interface ArgumentType<T> {
    /** Throws IllegalArgumentException when the word does not parse. */
    T parse(String word);
}
