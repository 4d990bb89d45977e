// Stand-in for Minecraft's SignText: the four lines on one face of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

import java.util.Arrays;

public class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[]{Component.literal(""), Component.literal(""), Component.literal(""), Component.literal("")});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    public SignText setMessage(int line, Component message) {
        Component[] copy = Arrays.copyOf(messages, messages.length);
        copy[line] = message;
        return new SignText(copy);
    }

    /**
     * filtered is ignored; Minecraft gives the filtered line when it is true.
     */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }
}
