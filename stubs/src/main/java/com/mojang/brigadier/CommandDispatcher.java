// Stand-in for Brigadier's CommandDispatcher: literal and word arguments, run with executes.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a command line without its slash; throws IllegalArgumentException when nothing matches. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        // Splits on spaces alone and takes the first child that accepts each word, so unlike
        // Brigadier no argument can span several words.
        for (String word : input.trim().split(" +")) {
            node = null;
            for (ArgumentBuilder<S, ?> child : level) {
                if (child.accept(word, arguments)) {
                    node = child;
                    break;
                }
            }
            if (node == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            level = node.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
