// Stand-in for Mojang's brigadier CommandSyntaxException: unknown, incomplete or invalid input, with where it went wrong.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The line up to the error, as Minecraft shows it under the message. */
    public String getContext() {
        // Always prefixes "..." and keeps the text past the cursor; Brigadier does neither.
        return "..." + input.substring(Math.max(0, cursor - 10), cursor) + input.substring(cursor) + "<--[HERE]";
    }
}
