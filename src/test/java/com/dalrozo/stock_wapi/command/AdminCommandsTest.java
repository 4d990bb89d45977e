/*
 * Drives the admin subcommands through console lines against one booted server. It checks their
 * replies, the stored definitions and stocks.json, balances, and the pause flag. All tests share
 * that server and its state, so each uses its own tickers and player names. The permission test
 * restores level 2 in finally so later tests still reach admin commands.
 */
package com.dalrozo.stock_wapi.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerTestBase;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.CurrencyManager;
import com.dalrozo.stock_wapi.market.StockDatabase;
import com.dalrozo.stock_wapi.market.TradeResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends ServerTestBase {

    /**
     * This is set once, after boot, and points at the stocks.json that the base class wrote.
     */
    static Path stocksFile;

    @BeforeAll
    static void setUp() throws Exception {
        stocksFile = gameDir.resolve("config/stock_wapi/stocks.json");
    }

    @Test
    void addDefinesSavesPricesAndDescribesAStock() throws Exception {
        // The ticker is typed in lower case and registered as DEF, and the quoted name keeps its
        // space.
        String added = run("stockwapi admin add def \"Delta Energy\" 800");
        assertTrue(added.contains("銘柄を登録しました: DEF (Delta Energy)"), added);
        // A stock added by command gets the stable market type.
        assertEquals("stable", StockDefinitionManager.get("DEF").marketType);
        assertTrue(Files.readString(stocksFile).contains("\"Delta Energy\""));
        assertEquals(800, StockDatabase.getCurrentPrice("DEF"));
        // The AI is not reachable here, so the description request ends in the fixed message.
        assertEquals("現在、企業説明は取得できません。", awaitDescription("DEF"));

        // The command refuses an existing ticker even though addOrUpdate itself would replace it.
        assertTrue(run("stockwapi admin add ABC Again 100").contains("既に登録されているティッカーです: ABC"));
        // These fail the three-letter A-Z rule by being too short, too long, and containing a
        // digit.
        for (String ticker : new String[]{"AB", "ABCD", "A1C"}) {
            assertTrue(run("stockwapi admin add " + ticker + " Bad 100").contains("銘柄の登録に失敗しました"), ticker);
            assertNull(StockDefinitionManager.get(ticker));
        }
    }

    @Test
    void removeLiquidatesEveryHolderWithinTheCap() throws Exception {
        run("stockwapi admin add RMV Removable 1000");
        UUID holder = join("Holder", 0);
        UUID rich = join("Rich", 0);
        UUID op = join("Op", 4);
        StockDatabase.setHoldings(holder, "RMV", 10);
        StockDatabase.setAvgPrice(holder, "RMV", 900);
        StockDatabase.setHoldings(rich, "RMV", 5);
        // Rich starts at 1,999,997,000; adding 5 x 1,000 would make 2,000,002,000, so the credit
        // stops at 2,000,000,000.
        CurrencyManager.addBalance(rich, 1_999_997_000);

        // Removal is refused when the confirming UUID is not the caller's, and the reply shows the
        // caller's own UUID.
        String refused = run("as Op stockwapi admin remove RMV " + holder);
        assertTrue(refused.contains("誤削除防止") && refused.contains("あなたのUUID: " + op), refused);
        assertTrue(StockDefinitionManager.getTickers().contains("RMV"));

        // A lower-case ticker with the caller's own UUID passes the check.
        String removed = run("as Op stockwapi admin remove rmv " + op);
        // 10 x 1,000 and 5 x 1,000 are reported; Rich is credited only up to 2,000,000,000.
        assertTrue(removed.contains("2人のプレイヤーに総計 15000 KABU"), removed);
        // The holder is paid at the current price of 1,000, not the average price of 900.
        assertEquals(10_000, CurrencyManager.getBalance(holder));
        assertEquals(2_000_000_000, CurrencyManager.getBalance(rich));
        assertEquals(0, StockDatabase.getHoldings(holder, "RMV"));
        assertEquals(0, StockDatabase.getAvgPrice(holder, "RMV"));
        assertNull(StockDefinitionManager.get("RMV"));
        assertFalse(Files.readString(stocksFile).contains("RMV"));
        // A removed stock reads back as price 0.
        assertEquals(0, StockDatabase.getCurrentPrice("RMV"));
        assertTrue(run("stockwapi admin remove RMV " + op).contains("指定された銘柄が存在しません: RMV"));
    }

    @Test
    void pauseStopsTradingUntilResume() throws Exception {
        UUID trader = join("Trader", 0);
        CurrencyManager.addBalance(trader, 10_000);
        run("stockwapi admin pause");
        // A paused market refuses trades with the MARKET_PAUSED message.
        assertTrue(run("as Trader stockwapi buy ABC 1").contains(TradeResult.MARKET_PAUSED.getMessage()));

        // The scheduled update ends the admin pause, as the next two checks show.
        runUpdate();
        assertFalse(StockDatabase.isMarketPaused());
        assertTrue(run("as Trader stockwapi buy ABC 1").contains("株式を購入しました"));
    }

    @Test
    void balanceShowsTheFeePool() throws Exception {
        // Adding the difference leaves the pool at exactly 1,234,567, whatever earlier tests left
        // in it.
        StockDatabase.addAdminBalance(1_234_567 - (int) StockDatabase.getAdminBalance());
        // The reply formats the amount with thousands separators.
        assertTrue(run("stockwapi admin balance").contains("残高: 1,234,567 KABU"));
    }

    @Test
    void adminCommandsNeedThePermissionLevel() throws Exception {
        join("Guest", 1);
        join("Mod", 2);
        // Level 1 is below the default 2, so the admin branch is not offered and the dispatcher
        // reports an unknown command.
        assertTrue(run("as Guest stockwapi admin balance").contains("Unknown or incomplete command"));
        assertTrue(run("as Mod stockwapi admin balance").contains("管理口座"));
        // The level is read when a command runs, so raising it to 3 locks out Mod without a
        // restart.
        StockConfig.COMMAND_PERMISSION_LEVEL.set(3);
        try {
            assertTrue(run("as Mod stockwapi admin balance").contains("Unknown or incomplete command"));
        } finally {
            StockConfig.COMMAND_PERMISSION_LEVEL.set(2);
        }
    }
}
