// Stand-in for Brigadier's CommandSyntaxException (see README: stubs/).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
