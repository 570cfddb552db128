// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree with its children and command.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Takes one word, putting any parsed argument into arguments; false when the word does not fit. */
    public abstract boolean accept(String word, Map<String, Object> arguments);
}
