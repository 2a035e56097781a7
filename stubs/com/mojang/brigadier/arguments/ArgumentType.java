// Stand-in for Brigadier's ArgumentType (see README: stubs/).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's parse reads a StringReader.
 */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
