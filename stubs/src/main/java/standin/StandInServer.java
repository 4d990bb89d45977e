// Stand-in for the NeoForge loader and the dedicated server: loads the mod, posts its lifecycle events and runs console lines on the server thread.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInServer.class);

    private final Path modPath;
    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer(this::print);
    /**
     * Starts empty, so only commands registered through RegisterCommandsEvent run; Minecraft's
     * dispatcher already holds vanilla commands such as give and stop.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private StringBuilder capture;
    private boolean running = true;

    /** The mod is a jar or a classes folder; config/ lies in the game directory. */
    public StandInServer(Path modPath, Path gameDir, PrintStream out) {
        this.modPath = modPath;
        this.out = out;
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    /** Console and log speak UTF-8 whatever the locale, so Japanese text shows. */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs/target/stubs.jar <mod jar or classes folder>");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        StandInServer standIn = new StandInServer(Path.of(args[0]), Path.of(""), System.out);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) standIn.submit(line);
            } catch (Exception e) {
                LOGGER.error("Console input failed", e);
            }
            standIn.submit("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();
        standIn.run();
    }

    /** Loads the mod, then runs queued work and console lines in turn until stop. */
    public void run() {
        try {
            IEventBus modBus = BusBuilder.builder().build();
            loadMod(modBus);
            // Of the lifecycle events only common setup, command registration, server started and
            // stopping are posted; NeoForge also posts dedicated-server setup, ServerAboutToStart,
            // ServerStarting and ServerStopped.
            modBus.post(new FMLCommonSetupEvent());
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the mod from " + modPath, e);
        }
        LOGGER.info("Done! Type a command, or stop to stop the server.");
        // There is no tick: the loop only runs queued tasks, so tick events never fire, unlike on
        // a Minecraft server.
        while (running) {
            try {
                server.takeTask().run();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LOGGER.error("Error on the server thread", e);
            }
        }
    }

    /** What NeoForge does: the @Mod class named in neoforge.mods.toml is constructed, then its subscribers registered. */
    private void loadMod(IEventBus modBus) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{modPath.toUri().toURL()}, getClass().getClassLoader());
        List<Config> mods = new TomlParser().parse(loader.findResource("META-INF/neoforge.mods.toml")).get("mods");
        // Only the first [[mods]] entry is used; NeoForge loads every mod the file lists.
        String modId = mods.get(0).get("modId");
        Path root = Files.isDirectory(modPath) ? modPath : FileSystems.newFileSystem(modPath).getPath("/");
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                String name = root.relativize(file).toString().replaceAll("\\.class$", "").replace('/', '.');
                classes.add(Class.forName(name, false, loader));
            }
        }
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class"));
        // Requires exactly an (IEventBus, ModContainer) constructor; NeoForge also accepts other
        // orders, fewer parameters or a Dist.
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(modId));
        for (Class<?> c : classes) {
            EventBusSubscriber subscriber = c.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) NeoForge.EVENT_BUS.register(c);
        }
    }

    /** Queues a console line for the server thread; the future gives what the line printed. */
    public CompletableFuture<String> submit(String line) {
        CompletableFuture<String> printed = new CompletableFuture<>();
        server.execute(() -> {
            capture = new StringBuilder();
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("Could not run \"" + line + "\": " + e);
            } finally {
                printed.complete(capture.toString());
                capture = null;
            }
        });
        return printed;
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        ServerLevel level = server.overworld();
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                print("Stopping the server");
                NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
                running = false;
            }
            case "join" -> {
                if (server.getPlayerList().getPlayerByName(words[1]) != null) throw new IllegalArgumentException(words[1] + " is already online");
                ServerPlayer player = new ServerPlayer(server, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                server.getPlayerList().placeNewPlayer(player);
                print(words[1] + " joined the game (UUID " + player.getUUID() + ", permission level " + player.getPermissionLevel() + ")");
            }
            case "as" -> command(player(words[1]).createCommandSourceStack(), line.trim().split("\\s+", 3)[2]);
            case "place" -> {
                level.setBlockEntity(new SignBlockEntity(pos(words, 1)));
                print("Placed a sign at " + String.join(" ", words[1], words[2], words[3]));
            }
            case "look" -> player(words[1]).lookAt(pos(words, 2));
            case "click" -> {
                ServerPlayer player = player(words[1]);
                if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, target(player))).isCanceled()) {
                    print(words[1] + " opens the sign editor");
                }
            }
            case "break" -> {
                ServerPlayer player = player(words[1]);
                BlockPos pos = target(player);
                if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player)).isCanceled()) {
                    print("The block stays");
                } else {
                    level.removeBlock(pos, false);
                    print(words[1] + " broke the block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
                }
            }
            case "give" -> {
                ResourceLocation id = ResourceLocation.tryParse(words[2]);
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown item " + words[2]));
                player(words[1]).getInventory().placeItemBackInInventory(new ItemStack(item, Integer.parseInt(words[3])));
                print("Gave " + words[3] + " x " + item + " to " + words[1]);
            }
            case "inventory" -> {
                List<String> stacks = new ArrayList<>();
                var inventory = player(words[1]).getInventory();
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (!stack.isEmpty()) stacks.add(stack.getCount() + " x " + stack.getItem());
                }
                print(words[1] + "'s inventory: " + (stacks.isEmpty() ? "empty" : String.join(", ", stacks)));
            }
            case "sign" -> {
                if (!(level.getBlockEntity(pos(words, 1)) instanceof SignBlockEntity sign)) throw new IllegalArgumentException("No sign there");
                for (int i = 0; i < 4; i++) server.sendSystemMessage(Component.literal("| " + sign.getFrontText().getMessage(i, false).getString()));
            }
            case "complete" -> {
                String partial = line.substring(line.indexOf("complete") + "complete".length()).replaceFirst("^ ", "");
                List<String> suggestions = dispatcher.getCompletionSuggestions(partial, server.createCommandSourceStack()).join().getList();
                print("Suggestions: " + (suggestions.isEmpty() ? "none" : String.join(", ", suggestions)));
            }
            default -> command(server.createCommandSourceStack(), line.trim());
        }
    }

    /** Errors from the dispatcher show as Minecraft shows them: the message, then where the line went wrong. */
    private void command(CommandSourceStack source, String command) {
        // Only syntax exceptions are shown as Minecraft shows them; any other exception ends in
        // submit's catch, while Minecraft reports it as a failed command.
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            source.sendFailure(Component.literal(e.getContext()));
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static BlockPos target(ServerPlayer player) {
        HitResult hit = player.pick(5.0, 0.0f, false);
        if (hit.getType() != HitResult.Type.BLOCK) throw new IllegalArgumentException(player.getName().getString() + " is not looking at a block");
        return ((BlockHitResult) hit).getBlockPos();
    }

    private void print(String text) {
        out.println(text);
        if (capture != null) capture.append(text).append('\n');
    }
}
