/*
 * Builds chat messages that carry a fixed "[StockWapi]" tag and a Minecraft section-sign color
 * code: green for success, red plus a Japanese error prefix for errors, yellow for info. It also
 * feeds Brigadier tab completion from the defined tickers and from the item ids that have exchange
 * rates.
 */
package com.dalrozo.stock_wapi.command;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.ExchangeRateManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public class CommandUtils {
    public static Component success(String text) {
        return Component.literal("§a[StockWapi] " + text);
    }

    public static Component error(String text) {
        return Component.literal("§c[StockWapi] エラー: " + text);
    }

    public static Component info(String text) {
        return Component.literal("§e[StockWapi] " + text);
    }

    public static CompletableFuture<Suggestions> suggestTickers(SuggestionsBuilder builder) {
        List<String> tickers = StockDefinitionManager.getTickers();
        return SharedSuggestionProvider.suggest(tickers, builder);
    }

    public static CompletableFuture<Suggestions> suggestExchangeItems(SuggestionsBuilder builder) {
        // Suggestions come from the rate map's keys at the moment the player types, so any item
        // that gains or loses a rate shows up or drops out without re-registering the command.
        List<String> itemIds = ExchangeRateManager.getAllRates().keySet().stream().toList();
        return SharedSuggestionProvider.suggest(itemIds, builder);
    }
}
