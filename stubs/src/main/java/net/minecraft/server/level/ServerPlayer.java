// Stand-in for Minecraft's ServerPlayer: a player on the server, whose chat prints on the console under their name.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel) {
        super(server.overworld(), name, permissionLevel);
        this.server = server;
    }

    @Override
    public void sendSystemMessage(Component message) {
        server.sendSystemMessage(Component.literal("[" + getName().getString() + "] " + message.getString()));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getPermissionLevel());
    }
}
