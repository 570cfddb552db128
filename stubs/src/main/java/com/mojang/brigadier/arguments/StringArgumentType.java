// Stand-in for Brigadier's StringArgumentType: single words.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private StringArgumentType() {
    }

    /** Letters, digits and _ - . + only, as Brigadier's unquoted words. */
    public static ArgumentType<String> word() {
        return word -> {
            if (!word.matches("[0-9A-Za-z_\\-.+]+")) throw new IllegalArgumentException("Invalid word: " + word);
            return word;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
