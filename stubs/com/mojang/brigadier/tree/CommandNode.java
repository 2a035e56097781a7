// Stand-in for Brigadier's CommandNode (see README: stubs/): a literal when it has no argument type.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name; this.type = type; this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public void addChild(CommandNode<S> node) { children.put(node.name, node); }

    /** The child literal named word, else the first argument child that parses it. */
    public CommandNode<S> match(String word, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null) return literal;
        for (CommandNode<S> child : children.values()) {
            if (child.type != null) {
                context.putArgument(child.name, child.type.parse(word));
                return child;
            }
        }
        return null;
    }
}
