/*
 * Carries out one player's buy or sell of a single ticker at the current price. Each entry point
 * runs its checks in a fixed order: market pause, ticker lookup, quantity limits, price, then the
 * 2,000,000,000 KABU cap. Only after all of them pass does it move currency, update holdings and
 * average price, optionally credit the fee to the admin balance, add to the demand counter, record
 * history and send chat feedback. A failed check sends one red chat line and returns its
 * TradeResult before any balance or holdings write.
 */
package com.dalrozo.stock_wapi.market;

import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.CurrencyManager;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 売買処理管理クラス（バリデーション → 実行 → FB）
 * ※Long演算でオーバーフローを防止
 */
public class TradeManager {

    // 1回の取引額および所持金の上限（20億KABU）
    private static final long MAX_KABU_LIMIT = 2000000000L;

    /**
     * 買い注文を実行
     * @return TradeResult
     */
    public static TradeResult buyStock(ServerPlayer player, String ticker, int quantity) {
        // 市場停止チェック
        if (StockDatabase.isMarketPaused()) {
            sendError(player, TradeResult.MARKET_PAUSED);
            return TradeResult.MARKET_PAUSED;
        }

        // 銘柄存在確認
        StockDefinition def = StockDefinitionManager.get(ticker);
        if (def == null) {
            sendError(player, TradeResult.INVALID_TICKER);
            return TradeResult.INVALID_TICKER;
        }

        // 取引上限チェック（銘柄存在確認直後に実施）
        TradeResult limitCheck = checkBuyLimits(player.getUUID(), ticker, quantity);
        // The specific failing result from the limit check is both shown and returned, so the
        // caller learns which limit was hit.
        if (!limitCheck.isSuccess()) {
            sendError(player, limitCheck);
            return limitCheck;
        }

        // 現在価格を取得
        int price = StockDatabase.getCurrentPrice(ticker);
        // A price of zero or less is treated as not yet set, which also keeps a zero price out of
        // the average-price calculation below.
        if (price <= 0) {
            sendError(player, TradeResult.PRICE_NOT_SET);
            return TradeResult.PRICE_NOT_SET;
        }

        // Long演算でオーバーフローを防止し、1回の取引金額が20億KABUを超えないかチェック
        long totalCostLong = (long) price * quantity;
        // Integer division truncates the fee: 1,500 × 10 = 15,000 at a 2% fee gives 300 and a
        // payment of 15,300, while a 99 KABU trade at 1% gives a fee of 0.
        long feeLong = (totalCostLong * StockConfig.BUY_FEE_PERCENT.get()) / 100;
        long totalPaymentLong = totalCostLong + feeLong;
        // The cap applies to the fee-inclusive payment, so a trade whose cost alone is under the
        // cap can still be rejected once the fee is added.
        if (totalPaymentLong > MAX_KABU_LIMIT) {
            sendError(player, TradeResult.EXCEEDS_MAX_KABU_LIMIT);
            return TradeResult.EXCEEDS_MAX_KABU_LIMIT;
        }

        // These casts come only after the cap check, so totalPayment is at most 2,000,000,000,
        // below int's maximum of 2,147,483,647.
        int totalCost = (int) totalCostLong;
        int fee = (int) feeLong;
        int totalPayment = (int) totalPaymentLong;

        // 残高チェック
        UUID playerId = player.getUUID();
        // The balance must cover the fee as well as the cost.
        if (!CurrencyManager.hasBalance(playerId, totalPayment)) {
            sendError(player, TradeResult.INSUFFICIENT_BALANCE);
            return TradeResult.INSUFFICIENT_BALANCE;
        }

        // 購入金額差し引き＋手数料
        CurrencyManager.addBalance(playerId, -totalPayment);

        // 保有株数・平均取得価格を更新
        int oldHoldings = StockDatabase.getHoldings(playerId, ticker);
        // The old average must be read before setAvgPrice overwrites it below.
        int oldAvgPrice = StockDatabase.getAvgPrice(playerId, ticker);

        int newHoldings = oldHoldings + quantity;
        // 平均価格の再計算（Long演算でオーバーフロー防止）
        int newAvgPrice;
        if (newHoldings > 0) {
            // Weighted average computed in long and truncated: 100 shares at 1,000 plus 50 bought
            // at 1,300 gives (100,000 + 65,000) / 150 = 1,100.
            newAvgPrice = (int) (((long) oldAvgPrice * oldHoldings + (long) price * quantity) / newHoldings);
        } else {
            // This branch runs when the combined holdings are not positive, and it keeps the
            // division above from dividing by zero.
            newAvgPrice = price;
        }

        // Holdings and average price are written only after the payment has been deducted.
        StockDatabase.setHoldings(playerId, ticker, newHoldings);
        StockDatabase.setAvgPrice(playerId, ticker, newAvgPrice);

        // 手数料を管理アカウントへ振り替え
        if (fee > 0 && StockConfig.FEE_TO_ADMIN_ACCOUNT.get()) {
            // The fee is always part of the deducted payment; this setting only decides whether it
            // is also credited to the admin balance.
            StockDatabase.addAdminBalance(fee);
        }

        // 需給カウンターに買い数量を加算
        StockDatabase.addDemandBuy(ticker, quantity);

        // 履歴記録
        StockDatabase.addTradeHistory(playerId, ticker, "buy", quantity, price, fee, System.currentTimeMillis());

        // 購入後のFB
        sendBuyFeedback(player, def, quantity, price, totalCost, fee, totalPayment, newHoldings, newAvgPrice);

        // The log records the fee-inclusive total, matching the amount deducted from the balance.
        StockMarketMod.LOGGER.info("[Trade] {} bought {} x{} @ {} (fee: {}, total: {})",
                player.getName().getString(), ticker, quantity, price, fee, totalPayment);

        return TradeResult.SUCCESS;
    }

    /**
     * 売り注文を実行
     * @return TradeResult
     */
    public static TradeResult sellStock(ServerPlayer player, String ticker, int quantity) {
        // 市場停止チェック
        if (StockDatabase.isMarketPaused()) {
            sendError(player, TradeResult.MARKET_PAUSED);
            return TradeResult.MARKET_PAUSED;
        }

        // 銘柄存在確認
        StockDefinition def = StockDefinitionManager.get(ticker);
        if (def == null) {
            sendError(player, TradeResult.INVALID_TICKER);
            return TradeResult.INVALID_TICKER;
        }

        // 取引上限チェック（銘柄存在確認直後に実施）
        TradeResult limitCheck = checkSellLimits(player.getUUID(), ticker, quantity);
        if (!limitCheck.isSuccess()) {
            sendError(player, limitCheck);
            return limitCheck;
        }

        // 現在価格を取得
        int price = StockDatabase.getCurrentPrice(ticker);
        if (price <= 0) {
            sendError(player, TradeResult.PRICE_NOT_SET);
            return TradeResult.PRICE_NOT_SET;
        }

        UUID playerId = player.getUUID();

        // Long演算でオーバーフローを防止
        long totalValueLong = (long) price * quantity;
        // Same truncating fee as on buys: 15,000 gross at 3% gives a fee of 450 and 14,550
        // received.
        long feeLong = (totalValueLong * StockConfig.SELL_FEE_PERCENT.get()) / 100;
        long totalReceiveLong = totalValueLong - feeLong;

        // 20億KABU制約：総売却代金が上限を超える場合
        if (totalValueLong > MAX_KABU_LIMIT) {
            // On sells the cap is tested against the gross value before the fee, not the net
            // amount received.
            sendError(player, TradeResult.EXCEEDS_MAX_KABU_LIMIT);
            return TradeResult.EXCEEDS_MAX_KABU_LIMIT;
        }

        // 20億KABU制約：最終受け取り額で所持金が20億を超えないか確認
        int currentBalance = CurrencyManager.getBalance(playerId);
        // The int balance is promoted to long by the addition, so the sum cannot wrap: a balance
        // of 1,999,990,000 plus 14,550 gives 2,000,004,550, which is rejected.
        if (currentBalance + totalReceiveLong > MAX_KABU_LIMIT) {
            sendError(player, TradeResult.BALANCE_LIMIT_REACHED);
            return TradeResult.BALANCE_LIMIT_REACHED;
        }

        // Narrowed only after both cap checks have passed.
        int totalValue = (int) totalValueLong;
        int fee = (int) feeLong;
        int totalReceive = (int) totalReceiveLong;

        // 保有株数を取得
        int oldHoldings = StockDatabase.getHoldings(playerId, ticker);

        // 取引後保有株数（新規空売り禁止）
        int newHoldings = oldHoldings - quantity;

        // 保有株数更新
        StockDatabase.setHoldings(playerId, ticker, newHoldings);

        // 全売却（newHoldings==0）の場合はavg_priceリセット
        int avgPrice;
        // Selling everything clears the average price, so a later buy starts a fresh average
        // instead of blending with old cost.
        if (newHoldings <= 0) {
            StockDatabase.setAvgPrice(playerId, ticker, 0);
            avgPrice = 0;
        } else {
            // A partial sale leaves the average cost unchanged; it is re-read only to show it in
            // the feedback.
            avgPrice = StockDatabase.getAvgPrice(playerId, ticker);
        }

        // 売却金額（手数料控除後）を所持金に加算
        CurrencyManager.addBalance(playerId, totalReceive);

        // 手数料を管理アカウントへ振り替え
        if (fee > 0 && StockConfig.FEE_TO_ADMIN_ACCOUNT.get()) {
            // As on buys, the fee is kept out of the player's proceeds whether or not it is
            // credited here.
            StockDatabase.addAdminBalance(fee);
        }

        // 需給カウンターに売り数量を加算
        StockDatabase.addDemandSell(ticker, quantity);

        // 履歴記録
        StockDatabase.addTradeHistory(playerId, ticker, "sell", quantity, price, fee, System.currentTimeMillis());

        // 売却後のFB
        sendSellFeedback(player, def, quantity, price, totalValue, fee, totalReceive, newHoldings, avgPrice);

        // The logged amount is the net amount credited after the fee.
        StockMarketMod.LOGGER.info("[Trade] {} sold {} x{} @ {} (fee: {}, receive: {})",
                player.getName().getString(), ticker, quantity, price, fee, totalReceive);

        return TradeResult.SUCCESS;
    }

    // ===================================================================
    // 取引上限チェック
    // ===================================================================

    /**
     * 買い注文の取引上限チェック
     * - 最低取引単位チェック
     * - 1回の最大取引数量チェック
     * - 保有上限チェック
     * - 1回の取引金額（KABU）チェックは buyStock 内で価格判明後に実施
     * ※すべての上限チェックは銘柄存在確認直後に実施
     */
    private static TradeResult checkBuyLimits(UUID playerId, String ticker, int quantity) {
        // 最低取引単位チェック
        if (quantity < StockConfig.MIN_TRADE_UNIT.get()) {
            // The raw requested quantity is compared against the configured minimum unit.
            return TradeResult.BELOW_MIN_TRADE_UNIT;
        }
        // 1回の最大取引数量チェック
        int maxAmount = StockConfig.MAX_TRADE_AMOUNT.get();
        // A maximum of zero or less turns this limit off.
        if (maxAmount > 0 && quantity > maxAmount) {
            return TradeResult.EXCEEDS_MAX_TRADE_AMOUNT;
        }
        // 保有上限チェック
        int maxHolding = StockConfig.MAX_HOLDING_PER_PLAYER.get();
        if (maxHolding > 0) {
            // Holdings are only looked up when a holding cap is set: with a cap of 1,000, holding
            // 950 and buying 60 gives 1,010 and is rejected.
            int currentHoldings = StockDatabase.getHoldings(playerId, ticker);
            if (currentHoldings + quantity > maxHolding) {
                return TradeResult.EXCEEDS_MAX_HOLDING;
            }
        }
        return TradeResult.SUCCESS;
    }

    /**
     * 売り注文の取引上限チェック
     * - 最低取引単位チェック
     * - 1回の最大取引数量チェック
     * - 保有株数チェック
     * ※すべての上限チェックは銘柄存在確認直後に実施
     */
    private static TradeResult checkSellLimits(UUID playerId, String ticker, int quantity) {
        // 最低取引単位チェック
        if (quantity < StockConfig.MIN_TRADE_UNIT.get()) {
            // Same minimum-unit rule as for buys.
            return TradeResult.BELOW_MIN_TRADE_UNIT;
        }
        // 1回の最大取引数量チェック
        int maxAmount = StockConfig.MAX_TRADE_AMOUNT.get();
        // Same rule as for buys: a maximum of zero or less disables the limit.
        if (maxAmount > 0 && quantity > maxAmount) {
            return TradeResult.EXCEEDS_MAX_TRADE_AMOUNT;
        }
        // 保有株数チェック（新規空売り禁止のため保有数以下のみ）
        int currentHoldings = StockDatabase.getHoldings(playerId, ticker);
        // Selling exactly the held amount passes, which is the full-sale case that resets the
        // average price in sellStock.
        if (quantity > currentHoldings) {
            return TradeResult.INSUFFICIENT_HOLDINGS;
        }
        return TradeResult.SUCCESS;
    }

    // ===================================================================
    // FB表示
    // ===================================================================

    /**
     * 購入完了FB（チャット表示）
     */
    private static void sendBuyFeedback(ServerPlayer player, StockDefinition def,
            int quantity, int price, int totalCost, int fee, int totalPayment,
            int newHoldings, int newAvgPrice) {
        // "§a" is Minecraft's formatting code for green text.
        player.sendSystemMessage(Component.literal("§a[StockWapi] 購入完了"));
        player.sendSystemMessage(Component.literal(" 銘柄: " + def.name + " (" + def.ticker + ")"));
        player.sendSystemMessage(Component.literal(" 数量: " + quantity + "株 × " + formatKabu(price) + " = " + formatKabu(totalCost)));
        player.sendSystemMessage(Component.literal(" 手数料: " + formatKabu(fee)));
        player.sendSystemMessage(Component.literal(" 支払い額: " + formatKabu(totalPayment)));
        player.sendSystemMessage(Component.literal(" 保有数: " + newHoldings + "株 | 平均取得価格: " + formatKabu(newAvgPrice)));
    }

    /**
     * 売却完了FB（チャット表示）
     */
    private static void sendSellFeedback(ServerPlayer player, StockDefinition def,
            int quantity, int price, int totalValue, int fee, int totalReceive,
            int newHoldings, int avgPrice) {
        player.sendSystemMessage(Component.literal("§a[StockWapi] 売却完了"));
        player.sendSystemMessage(Component.literal(" 銘柄: " + def.name + " (" + def.ticker + ")"));
        player.sendSystemMessage(Component.literal(" 数量: " + quantity + "株 × " + formatKabu(price) + " = " + formatKabu(totalValue)));
        player.sendSystemMessage(Component.literal(" 手数料: " + formatKabu(fee)));
        player.sendSystemMessage(Component.literal(" 受取額: " + formatKabu(totalReceive)));
        // When the whole position is sold the average price is shown as a zero-share notice
        // instead of a price.
        if (newHoldings > 0) {
            player.sendSystemMessage(Component.literal(" 保有数: " + newHoldings + "株 | 平均取得価格: " + formatKabu(avgPrice)));
        } else {
            player.sendSystemMessage(Component.literal(" 保有数: 0株 (全売却)"));
        }
    }

    // ===================================================================
    // ユーティリティ
    // ===================================================================

    private static void sendError(ServerPlayer player, TradeResult result) {
        // "§c" colours the error line red.
        player.sendSystemMessage(Component.literal("§c[StockWapi] " + result.getMessage()));
    }

    private static String formatKabu(int amount) {
        // "%,d" adds locale-dependent digit grouping, so 15300 becomes "15,300 KABU" in locales
        // that group with commas.
        return String.format("%,d KABU", amount);
    }
}
