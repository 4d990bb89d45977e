/*
 * Drives trades through the stockwapi buy and sell commands as joined players, checking the
 * returned text and the balance, holdings, average price, admin fee pool, buy demand and trade
 * history left behind. Prices, StockConfig values and the database are shared with other tests, so
 * the pool and demand are compared as changes from a baseline, and every price or setting a test
 * alters is put back.
 */
package com.dalrozo.stock_wapi.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerTestBase;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.currency.CurrencyManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TradeTest extends ServerTestBase {


    @Test
    void buyThenSellMovesKabuSharesAndFees() throws Exception {
        UUID steve = join("Steve", 0);
        CurrencyManager.addBalance(steve, 10_000);
        // Baselines: the pool and demand also move in other tests, so only this test's change is
        // checked.
        long pool = StockDatabase.getAdminBalance();
        int demandBuy = StockDatabase.getDemandBuy("ABC");

        String bought = run("as Steve stockwapi buy ABC 10");
        // 10 x 500 = 5,000, plus the 1% fee of 50
        assertTrue(bought.contains("支払い額: 5,050 KABU") && bought.contains("株式を購入しました"), bought);
        assertEquals(4_950, CurrencyManager.getBalance(steve));
        assertEquals(10, StockDatabase.getHoldings(steve, "ABC"));
        assertEquals(500, StockDatabase.getAvgPrice(steve, "ABC"));
        assertEquals(pool + 50, StockDatabase.getAdminBalance());
        assertEquals(demandBuy + 10, StockDatabase.getDemandBuy("ABC"));

        String sold = run("as Steve stockwapi sell ABC 4");
        // 4 x 500 = 2,000, less the 1% fee of 20
        assertTrue(sold.contains("受取額: 1,980 KABU") && sold.contains("株式を売却しました"), sold);
        assertEquals(4_950 + 1_980, CurrencyManager.getBalance(steve));
        assertEquals(6, StockDatabase.getHoldings(steve, "ABC"));
        assertEquals(500, StockDatabase.getAvgPrice(steve, "ABC"));
        // Both fees: 50 from the buy and 20 from the sell.
        assertEquals(pool + 70, StockDatabase.getAdminBalance());
        List<Map<String, Object>> history = StockDatabase.getTradeHistory(steve);
        assertEquals(List.of("buy", "sell"), history.stream().map(h -> h.get("type")).toList());
        assertEquals(20, history.get(1).get("fee"));
    }

    @Test
    void averagePriceIsWeightedAndClearedByAFullSale() throws Exception {
        UUID ann = join("Ann", 0);
        CurrencyManager.addBalance(ann, 10_000);
        // XYZ's price is put back to 1,200 in finally, since other tests expect it there.
        try {
            StockDatabase.setCurrentPrice("XYZ", 100);
            run("as Ann stockwapi buy XYZ 10");
            StockDatabase.setCurrentPrice("XYZ", 130);
            run("as Ann stockwapi buy XYZ 5");
            // (10 x 100 + 5 x 130) / 15 = 110
            assertEquals(110, StockDatabase.getAvgPrice(ann, "XYZ"));

            String sold = run("as Ann stockwapi sell XYZ 15");
            // Selling all 15 reports the full-sale marker and clears both holdings and average to
            // 0.
            assertTrue(sold.contains("保有数: 0株 (全売却)"), sold);
            assertEquals(0, StockDatabase.getHoldings(ann, "XYZ"));
            assertEquals(0, StockDatabase.getAvgPrice(ann, "XYZ"));
        } finally {
            StockDatabase.setCurrentPrice("XYZ", 1200);
        }
    }

    @Test
    void feeStaysOutOfThePoolWhenTurnedOff() throws Exception {
        UUID cal = join("Cal", 0);
        CurrencyManager.addBalance(cal, 10_000);
        long pool = StockDatabase.getAdminBalance();
        // Restored in finally before the asserts, so a failure cannot leave fees off for later
        // tests.
        StockConfig.FEE_TO_ADMIN_ACCOUNT.set(false);
        try {
            run("as Cal stockwapi buy ABC 10");
        } finally {
            StockConfig.FEE_TO_ADMIN_ACCOUNT.set(true);
        }
        // The fee is still charged, 10,000 − 5,000 − 50, but the pool stays at its baseline.
        assertEquals(4_950, CurrencyManager.getBalance(cal));
        assertEquals(pool, StockDatabase.getAdminBalance());
    }

    @Test
    void refusedTradesChangeNothing() throws Exception {
        UUID bob = join("Bob", 0);
        CurrencyManager.addBalance(bob, 1_000);
        // Holdings are set directly, not bought, so no trade history exists; the final check
        // relies on that.
        StockDatabase.setHoldings(bob, "ABC", 3);

        StockDatabase.setMarketPaused(true);
        assertRefused("buy ABC 1", TradeResult.MARKET_PAUSED);
        StockDatabase.setMarketPaused(false);
        assertRefused("buy QQQ 1", TradeResult.INVALID_TICKER);
        assertRefused("sell QQQ 1", TradeResult.INVALID_TICKER);
        // 3 × 500 = 1,500 plus the fee exceeds the 1,000 balance.
        assertRefused("buy ABC 3", TradeResult.INSUFFICIENT_BALANCE);
        assertRefused("sell ABC 4", TradeResult.INSUFFICIENT_HOLDINGS);

        // Each limit is reset right after its check, or it would refuse the trades that follow.
        StockConfig.MIN_TRADE_UNIT.set(2);
        assertRefused("sell ABC 1", TradeResult.BELOW_MIN_TRADE_UNIT);
        StockConfig.MIN_TRADE_UNIT.set(1);
        StockConfig.MAX_TRADE_AMOUNT.set(1);
        assertRefused("buy ABC 2", TradeResult.EXCEEDS_MAX_TRADE_AMOUNT);
        assertRefused("sell ABC 2", TradeResult.EXCEEDS_MAX_TRADE_AMOUNT);
        StockConfig.MAX_TRADE_AMOUNT.set(10_000);
        // 3 held + 2 bought = 5 > 4.
        StockConfig.MAX_HOLDING_PER_PLAYER.set(4);
        assertRefused("buy ABC 2", TradeResult.EXCEEDS_MAX_HOLDING);
        StockConfig.MAX_HOLDING_PER_PLAYER.set(100_000);

        StockDatabase.setCurrentPrice("ABC", 0);
        assertRefused("buy ABC 1", TradeResult.PRICE_NOT_SET);
        // 2,000 x 1,000,000 = 2,000,000,000 is within the cap, but not with the fee
        StockDatabase.setCurrentPrice("ABC", 1_000_000);
        // With the 1% fee of 20,000,000 the cost is 2,020,000,000.
        assertRefused("buy ABC 2000", TradeResult.EXCEEDS_MAX_KABU_LIMIT);
        StockDatabase.setCurrentPrice("ABC", 500);
        // The balance becomes 1,000 + 1,999,998,000 = 1,999,999,000, and the sale would add 1,500
        // − 15 = 1,485, so it is refused.
        CurrencyManager.addBalance(bob, 1_999_998_000);
        assertRefused("sell ABC 3", TradeResult.BALANCE_LIMIT_REACHED);

        // Unchanged from the sum above, so no refused trade moved any KABU, and the 3 shares
        // remain.
        assertEquals(1_999_999_000, CurrencyManager.getBalance(bob));
        assertEquals(3, StockDatabase.getHoldings(bob, "ABC"));
        assertTrue(StockDatabase.getTradeHistory(bob).isEmpty());
        // A zero quantity fails at the command's integer argument, minimum 1, before any trade
        // rule runs.
        assertTrue(run("as Bob stockwapi buy ABC 0").contains("Integer must not be less than 1, found 0"));
    }

    /**
     * Every refusal runs as Bob and must show the error prefix with that result's message.
     */
    private static void assertRefused(String trade, TradeResult expected) throws Exception {
        String said = run("as Bob stockwapi " + trade);
        assertTrue(said.contains("エラー: " + expected.getMessage()), trade + " -> " + said);
    }
}
