// Stand-in for Brigadier's CommandNode (see README: stubs/): a literal when it has no argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name; this.type = type; this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public void addChild(CommandNode<S> node) { children.put(node.name, node); }
    public void setRequirement(Predicate<S> requirement) { this.requirement = requirement; }

    /** The child literal named word, else the first argument child that parses it; only children the source may use. */
    public CommandNode<S> match(String word, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null) return literal.requirement.test(context.getSource()) ? literal : null;
        // Only the first usable argument child is tried; Brigadier tries every one.
        for (CommandNode<S> child : children.values()) {
            if (child.type != null && child.requirement.test(context.getSource())) {
                context.putArgument(child.name, child.type.parse(word));
                return child;
            }
        }
        return null;
    }
}
