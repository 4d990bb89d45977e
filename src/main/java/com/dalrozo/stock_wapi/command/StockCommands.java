/*
 * Runs when NeoForge fires its command registration event: it creates the single "stockwapi" root,
 * lets the player and admin branches attach their subcommands, then registers the finished tree
 * with the dispatcher.
 */
package com.dalrozo.stock_wapi.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "stock_wapi")
public class StockCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("stockwapi");

        PlayerCommands.buildInto(root);
        AdminCommands.buildInto(root);

        // Registering last matters because the dispatcher builds its tree from the builder at this
        // call, so branches added afterward would be missing.
        event.getDispatcher().register(root);
    }
}
