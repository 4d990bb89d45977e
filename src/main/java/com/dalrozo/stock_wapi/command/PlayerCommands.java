/*
 * Hangs the player-facing subcommands onto a root literal supplied by the registration code,
 * routing each leaf to a private handler that returns 1 for success and 0 for failure. Handlers
 * read prices, demand, holdings and news from StockDatabase and balances from CurrencyManager, and
 * only format what they read. Buying and selling are handed to TradeManager, and item exchange is
 * handed to CurrencyManager. Tickers are upper-cased before every lookup, while item ids pass
 * through as typed. Trade, exchange and asset commands need the source to be a player.
 */
package com.dalrozo.stock_wapi.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.CurrencyManager;
import com.dalrozo.stock_wapi.market.StockDatabase;
import com.dalrozo.stock_wapi.market.TradeManager;
import com.dalrozo.stock_wapi.market.TradeResult;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerCommands {

    /**
     * Adds branches to root but does not register it, so the caller must register the root after
     * every branch is attached. Quantity and count use a minimum of 1, so Brigadier rejects 0 or
     * negative input before any handler runs. myinfo and portfolio share one handler.
     */
    public static void buildInto(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("list")
                        .executes(PlayerCommands::listStocks))
                .then(Commands.literal("info")
                        .then(Commands.argument("ticker", StringArgumentType.string())
                                .suggests((context, builder) -> CommandUtils.suggestTickers(builder))
                                .executes(PlayerCommands::showStockInfo)))
                .then(Commands.literal("myinfo").executes(PlayerCommands::showMyInfo))
                .then(Commands.literal("portfolio").executes(PlayerCommands::showMyInfo))
                .then(Commands.literal("buy")
                        .then(Commands.argument("ticker", StringArgumentType.string())
                                .suggests((context, builder) -> CommandUtils.suggestTickers(builder))
                                .then(Commands.argument("quantity", IntegerArgumentType.integer(1))
                                        .executes(PlayerCommands::buyStock))))
                .then(Commands.literal("sell")
                        .then(Commands.argument("ticker", StringArgumentType.string())
                                .suggests((context, builder) -> CommandUtils.suggestTickers(builder))
                                .then(Commands.argument("quantity", IntegerArgumentType.integer(1))
                                        .executes(PlayerCommands::sellStock))))
                .then(Commands.literal("news").executes(PlayerCommands::showNews))
                .then(Commands.literal("exchange")
                        .then(Commands.argument("item", StringArgumentType.string())
                                .suggests((context, builder) -> CommandUtils.suggestExchangeItems(builder))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(PlayerCommands::exchangeItem))))
                .then(Commands.literal("buyitem")
                        .then(Commands.argument("item", StringArgumentType.string())
                                .suggests((context, builder) -> CommandUtils.suggestExchangeItems(builder))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(PlayerCommands::buyItem))));
    }

    /**
     * Returns 1 even when no stock is defined, so an empty market counts as a normal result rather
     * than a failure.
     */
    private static int listStocks(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<StockDefinition> stocks = StockDefinitionManager.getAll();
        if (stocks.isEmpty()) {
            source.sendSuccess(() -> CommandUtils.info("現在登録されている銘柄はありません。"), false);
            return 1;
        }

        source.sendSuccess(() -> CommandUtils.info("=== 銘柄一覧 ==="), false);
        for (StockDefinition def : stocks) {
            int currentPrice = StockDatabase.getCurrentPrice(def.ticker);
            // def and currentPrice are fresh for each loop pass, so each deferred message supplier
            // keeps its own stock's values.
            source.sendSuccess(() -> Component.literal(String.format("§b%s§r (%s) : §e%d KABU§r", def.name, def.ticker, currentPrice)), false);
        }
        return 1;
    }

    private static int showStockInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Typed tickers are matched in upper case, so "abc" is looked up as "ABC".
        String ticker = StringArgumentType.getString(context, "ticker").toUpperCase();

        StockDefinition def = StockDefinitionManager.get(ticker);
        // An unknown ticker sends a red error and returns 0 before any price or demand is read.
        if (def == null) {
            source.sendFailure(CommandUtils.error("指定された銘柄が見つかりません: " + ticker));
            return 0;
        }

        int currentPrice = StockDatabase.getCurrentPrice(ticker);
        int demandBuy = StockDatabase.getDemandBuy(ticker);
        int demandSell = StockDatabase.getDemandSell(ticker);
        String desc = StockDatabase.getCompanyDescription(ticker);

        source.sendSuccess(() -> CommandUtils.info("=== 銘柄詳細: " + def.name + " (" + ticker + ") ==="), false);
        source.sendSuccess(() -> Component.literal("現在価格: §e" + currentPrice + " KABU"), false);
        source.sendSuccess(() -> Component.literal("市場タイプ: " + def.marketType), false);
        source.sendSuccess(() -> Component.literal(String.format("現在の需給: 買 %d / 売 %d", demandBuy, demandSell)), false);

        // An empty company description prints no gray line at all.
        if (!desc.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7" + desc), false);
        }
        return 1;
    }

    private static int showMyInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Only this handler explains the player requirement, while the trade and exchange handlers
        // return 0 with no message.
        if (!source.isPlayer()) {
            source.sendFailure(CommandUtils.error("このコマンドはプレイヤーのみ実行可能です。"));
            return 0;
        }
        ServerPlayer player = source.getPlayer();
        int balance = CurrencyManager.getBalance(player.getUUID());

        source.sendSuccess(() -> CommandUtils.info("=== 資産情報: " + player.getName().getString() + " ==="), false);
        source.sendSuccess(() -> Component.literal("所持金: §e" + balance + " KABU"), false);
        source.sendSuccess(() -> Component.literal("【保有銘柄】"), false);

        boolean hasStock = false;
        // Walks every defined ticker and keeps those with positive holdings, so a ticker that is
        // no longer defined is never shown here.
        for (String ticker : StockDefinitionManager.getTickers()) {
            int holdings = StockDatabase.getHoldings(player.getUUID(), ticker);
            if (holdings > 0) {
                hasStock = true;
                int avgPrice = StockDatabase.getAvgPrice(player.getUUID(), ticker);
                int currentPrice = StockDatabase.getCurrentPrice(ticker);
                // Casting before multiplying avoids int overflow, e.g. 100000 shares at 50000 is
                // 5,000,000,000, which is past the int limit of 2,147,483,647.
                long currentVal = (long) holdings * currentPrice;
                long totalCost = (long) holdings * avgPrice;
                long profit = currentVal - totalCost;
                // Zero or positive profit gets green and an explicit plus, while a loss gets red
                // with the minus from %d. For example, 10 shares at an average of 120, now priced
                // at 100, give 1000 − 1200 = −200, shown red.
                String color = profit >= 0 ? "§a+" : "§c";

                source.sendSuccess(() -> Component.literal(String.format("§b%s§r: %d株 (平均単価: %d) -> 現在価値: %d (%s%d§r)",
                        ticker, holdings, avgPrice, currentVal, color, profit)), false);
            }
        }

        if (!hasStock) {
            source.sendSuccess(() -> Component.literal("§7保有している銘柄はありません。"), false);
        }
        return 1;
    }

    private static int buyStock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Non-player sources get 0 and no message.
        if (!source.isPlayer()) return 0;
        String ticker = StringArgumentType.getString(context, "ticker").toUpperCase();
        int quantity = IntegerArgumentType.getInteger(context, "quantity");

        TradeResult result = TradeManager.buyStock(source.getPlayer(), ticker, quantity);
        handleTradeResult(source, result, true);
        // The command's result code follows TradeResult, so a failed trade returns 0 after its
        // error has been sent.
        return result.isSuccess() ? 1 : 0;
    }

    private static int sellStock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!source.isPlayer()) return 0;
        String ticker = StringArgumentType.getString(context, "ticker").toUpperCase();
        int quantity = IntegerArgumentType.getInteger(context, "quantity");

        TradeResult result = TradeManager.sellStock(source.getPlayer(), ticker, quantity);
        handleTradeResult(source, result, false);
        return result.isSuccess() ? 1 : 0;
    }

    /**
     * The success text names only buy or sell, not the ticker or quantity, while a failure relays
     * TradeResult's own message.
     */
    private static void handleTradeResult(CommandSourceStack source, TradeResult result, boolean isBuy) {
        if (result.isSuccess()) {
            String typeStr = isBuy ? "購入" : "売却";
            source.sendSuccess(() -> CommandUtils.success(String.format("株式を%sしました。", typeStr)), false);
        } else {
            source.sendFailure(CommandUtils.error(result.getMessage()));
        }
    }

    private static int showNews(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String news = StockDatabase.getMarketNews();
        source.sendSuccess(() -> CommandUtils.info("=== 最新の市場ニュース ==="), false);
        // A null or empty current news item prints a placeholder line, but the history section
        // below still runs.
        if (news != null && !news.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7" + news), false);
        } else {
            source.sendSuccess(() -> Component.literal("§7まだニュースはありません。"), false);
        }

        List<Map<String, Object>> history = StockDatabase.getNewsHistory();
        if (!history.isEmpty()) {
            source.sendSuccess(() -> CommandUtils.info("--- 過去のニュース ---"), false);
            // Newest first, at most the last 30 entries
            for (int i = history.size() - 1; i >= Math.max(0, history.size() - 30); i--) {
                // The loop bounds keep the newest 30 entries. With 45 entries i runs from 44 down
                // to 15, and with 10 entries from 9 down to 0.
                Map<String, Object> entry = history.get(i);
                // String.valueOf turns a missing "text" key into the word "null" rather than
                // throwing.
                String text = String.valueOf(entry.get("text"));
                Object tsObj = entry.get("timestamp");
                String timeStr = "";
                // A missing or non-numeric timestamp leaves timeStr empty, so the line is printed
                // with no time. Numeric values are read as epoch milliseconds in the server's
                // default zone and shown as month/day hour:minute, with no year.
                if (tsObj instanceof Number) {
                    long ts = ((Number) tsObj).longValue();
                    LocalDateTime dt = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).toLocalDateTime();
                    timeStr = String.format("[%02d/%02d %02d:%02d]", dt.getMonthValue(), dt.getDayOfMonth(), dt.getHour(), dt.getMinute());
                }
                // The finished line is copied into a final local so the deferred message supplier
                // can capture it.
                final String line = "§8" + timeStr + " §7" + text;
                source.sendSuccess(() -> Component.literal(line), false);
            }
        }

        return 1;
    }

    private static int exchangeItem(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!source.isPlayer()) return 0;
        ServerPlayer player = source.getPlayer();
        String itemId = StringArgumentType.getString(context, "item");
        int count = IntegerArgumentType.getInteger(context, "count");

        // A negative result means the exchange failed; this handler sends nothing in that case and
        // just returns 0.
        int result = CurrencyManager.exchangeItemToKabu(player, itemId, count);
        if (result >= 0) {
            source.sendSuccess(() -> CommandUtils.success("アイテムを換金しました！"), false);
        }
        return result >= 0 ? 1 : 0;
    }

    private static int buyItem(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!source.isPlayer()) return 0;
        ServerPlayer player = source.getPlayer();
        String itemId = StringArgumentType.getString(context, "item");
        int count = IntegerArgumentType.getInteger(context, "count");

        // A non-negative result is the KABU spent, which the success message shows along with the
        // item id and count as typed.
        int result = CurrencyManager.exchangeKabuToItem(player, itemId, count);
        if (result >= 0) {
            source.sendSuccess(() -> CommandUtils.success(String.format("アイテムを購入しました: %s x%d (消費: %d KABU)", itemId, count, result)), false);
        }
        return result >= 0 ? 1 : 0;
    }
}
