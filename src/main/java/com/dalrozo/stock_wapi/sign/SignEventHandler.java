/*
 * Routes server-side right-clicks and block breaks on signs registered in StockSignManager to the
 * stock market features. A right-click looks up the SignData stored for the clicked position and
 * dimension, cancels the vanilla interaction and dispatches on the sign type. Depending on the
 * type, it shows prices, the stock list or news, trades through TradeManager, or exchanges items
 * through CurrencyManager. Breaking a registered sign is refused for players below permission
 * level 2; otherwise the registration is removed so the stored list matches the world. The
 * handlers keep no state of their own and only send messages or delegate.
 */
package com.dalrozo.stock_wapi.sign;

import com.dalrozo.stock_wapi.command.CommandUtils;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.CurrencyManager;
import com.dalrozo.stock_wapi.market.StockDatabase;
import com.dalrozo.stock_wapi.market.TradeManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Signクリック時のハンドラ
 * 右クリックで各効果を発動する
 */
@EventBusSubscriber(modid = "stock_wapi")
public class SignEventHandler {

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // サーバーサイドのみ処理
        if (event.getLevel().isClientSide()) return;
        // Only ServerPlayer instances go on, because every handler below sends system messages or
        // trades through that type.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockPos pos = event.getPos();
        BlockEntity be = event.getLevel().getBlockEntity(pos);
        // Checking for a sign block entity first avoids loading and scanning the whole stored sign
        // list on every ordinary block click.
        if (!(be instanceof SignBlockEntity)) return;

        // 登録済みSignかチェック
        String dimension = event.getLevel().dimension().location().toString();
        // The dimension string is the level's ResourceLocation text, such as
        // "minecraft:overworld", and must equal the string saved at registration for the lookup to
        // match.
        StockSignManager.SignData data = StockSignManager.getSign(pos.getX(), pos.getY(), pos.getZ(), dimension);
        // Unregistered signs return before the cancel, so they keep normal vanilla behaviour.
        if (data == null) return;

        // デフォルトのSign開編集を防止
        event.setCanceled(true);

        // There is no default branch; each SignType constant has its own case.
        switch (data.type()) {
            case PRICE -> handlePrice(player, data);
            case LIST -> handleList(player);
            case BUY -> handleBuy(player, data);
            case SELL -> handleSell(player, data);
            case EXCHANGE -> handleExchange(player, data);
            case BUYITEM -> handleBuyItem(player, data);
            case NEWS -> handleNews(player);
        }
    }

    /**
     * Sign破壊時のハンドラ
     * OP権限なしでは登録済み看板の破壊を阻止
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getLevel() instanceof Level level)) return;

        BlockPos pos = event.getPos();
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof SignBlockEntity)) return;

        String dimension = level.dimension().location().toString();
        // Breaking an unregistered sign is left alone. If the breaker is not a ServerPlayer, the
        // break also goes ahead and the entry stays until updateAllSigns finds no sign there and
        // drops it.
        if (!StockSignManager.isRegistered(pos.getX(), pos.getY(), pos.getZ(), dimension)) return;

        // 登録済みSignの破壊 → OP権限チェック
        if (event.getPlayer() instanceof ServerPlayer player) {
            // Permission level 2 is the admin threshold here; below it, the cancel keeps the block
            // and its registration intact.
            if (!player.hasPermissions(2)) {
                event.setCanceled(true);
                player.sendSystemMessage(CommandUtils.error("この看板はStockWapi看板です。管理者のみ破壊できます。"));
            } else {
                // OPが破壊した場合は登録も解除
                StockSignManager.unregisterSign(pos.getX(), pos.getY(), pos.getZ(), dimension);
                player.sendSystemMessage(CommandUtils.success("看板の登録を解除しました。"));
            }
        }
    }

    /**
     * 銘柄情報を表示
     */
    private static void handlePrice(ServerPlayer player, StockSignManager.SignData data) {
        // The definition is checked before the price is read, so an unknown ticker only produces
        // the error line.
        StockDefinition def = StockDefinitionManager.get(data.ticker());
        if (def == null) {
            player.sendSystemMessage(CommandUtils.error("銘柄が見つかりません: " + data.ticker()));
            return;
        }
        int price = StockDatabase.getCurrentPrice(data.ticker());
        player.sendSystemMessage(CommandUtils.info("=== " + data.ticker() + ": " + def.name + " ==="));
        player.sendSystemMessage(CommandUtils.info("現在価格: " + price + " KABU"));
        player.sendSystemMessage(CommandUtils.info("市場タイプ: " + def.marketType));
        player.sendSystemMessage(CommandUtils.info("ボラティリティ: " + def.volatility));
        String desc = StockDatabase.getCompanyDescription(data.ticker());
        // The description line is printed only when the database returns a non-empty text.
        if (desc != null && !desc.isEmpty()) {
            player.sendSystemMessage(CommandUtils.info("概要: " + desc));
        }
    }

    /**
     * 銘柄一覧を表示
     */
    private static void handleList(ServerPlayer player) {
        List<StockDefinition> allDefs = StockDefinitionManager.getAll();
        if (allDefs.isEmpty()) {
            player.sendSystemMessage(CommandUtils.info("登録されている銘柄はありません。"));
            return;
        }
        player.sendSystemMessage(CommandUtils.info("=== 銘柄一覧 ==="));
        for (StockDefinition def : allDefs) {
            int price = StockDatabase.getCurrentPrice(def.ticker);
            // § codes colour the line, for example ticker "ABC", name "Foo" and price 120 give an
            // aqua "ABC", then " Foo: ", then a yellow "120 KABU".
            player.sendSystemMessage(Component.literal(
                    String.format("§b%s§r %s: §e%d KABU§r", def.ticker, def.name, price)
            ));
        }
    }

    /**
     * 株購入
     */
    private static void handleBuy(ServerPlayer player, StockSignManager.SignData data) {
        // The quantity is the one fixed at registration; nothing is sent from here, so any
        // feedback is up to TradeManager.
        TradeManager.buyStock(player, data.ticker(), data.quantity());
    }

    /**
     * 株売却
     */
    private static void handleSell(ServerPlayer player, StockSignManager.SignData data) {
        TradeManager.sellStock(player, data.ticker(), data.quantity());
    }

    /**
     * アイテム→KABU交換
     */
    private static void handleExchange(ServerPlayer player, StockSignManager.SignData data) {
        // The item id and quantity come from the sign's registration, and no message is sent here.
        CurrencyManager.exchangeItemToKabu(player, data.itemId(), data.quantity());
    }

    /**
     * KABU→アイテム購入
     */
    private static void handleBuyItem(ServerPlayer player, StockSignManager.SignData data) {
        int result = CurrencyManager.exchangeKabuToItem(player, data.itemId(), data.quantity());
        // A non-negative result is read as the KABU spent, and any negative value as a failure.
        if (result >= 0) {
            player.sendSystemMessage(CommandUtils.success(
                    String.format("アイテムを購入しました！（消費: %d KABU）", result)));
        } else {
            player.sendSystemMessage(CommandUtils.error("購入に失敗しました。レート未設定またはKABU不足です。"));
        }
    }

    /**
     * ニュースを表示
     */
    private static void handleNews(ServerPlayer player) {
        String news = StockDatabase.getMarketNews();
        // A null or empty news string both produce the "no news yet" message.
        if (news == null || news.isEmpty()) {
            player.sendSystemMessage(CommandUtils.info("まだニュースはありません。"));
        } else {
            player.sendSystemMessage(CommandUtils.info("=== 最新ニュース ==="));
            player.sendSystemMessage(Component.literal("§7" + news));
        }
    }
}
