// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, the server thread's work queue and the console.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public class MinecraftServer {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    private final Consumer<String> console;

    public MinecraftServer(Consumer<String> console) {
        this.console = console;
    }

    /** Queues the task for the server thread, whichever thread calls. */
    public void execute(Runnable task) {
        // Even on the server thread the task waits in the queue; Minecraft runs it at once there.
        tasks.add(task);
    }

    public Runnable takeTask() throws InterruptedException {
        return tasks.take();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /** Prints to the console without the colour codes, which a terminal can't show. */
    public void sendSystemMessage(Component message) {
        console.accept(message.getString().replaceAll("§.", ""));
    }
}
