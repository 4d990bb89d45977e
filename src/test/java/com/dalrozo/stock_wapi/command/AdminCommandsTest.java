package com.dalrozo.stock_wapi.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerFixture;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.CurrencyManager;
import com.dalrozo.stock_wapi.market.StockDatabase;
import com.dalrozo.stock_wapi.market.TradeResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {

    static ServerFixture server;
    static Path stocksFile;

    @BeforeAll
    static void boot(@TempDir Path gameDir) throws Exception {
        server = new ServerFixture(gameDir);
        stocksFile = gameDir.resolve("config/stock_wapi/stocks.json");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void addDefinesSavesPricesAndDescribesAStock() throws Exception {
        String added = server.run("stockwapi admin add def \"Delta Energy\" 800");
        assertTrue(added.contains("銘柄を登録しました: DEF (Delta Energy)"), added);
        assertEquals("stable", StockDefinitionManager.get("DEF").marketType);
        assertTrue(Files.readString(stocksFile).contains("\"Delta Energy\""));
        assertEquals(800, StockDatabase.getCurrentPrice("DEF"));
        // The AI is not reachable here, so the description request ends in the fixed message.
        long deadline = System.currentTimeMillis() + 5_000;
        while (StockDatabase.getCompanyDescription("DEF").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals("現在、企業説明は取得できません。", StockDatabase.getCompanyDescription("DEF"));

        assertTrue(server.run("stockwapi admin add ABC Again 100").contains("既に登録されているティッカーです: ABC"));
        for (String ticker : new String[]{"AB", "ABCD", "A1C"}) {
            assertTrue(server.run("stockwapi admin add " + ticker + " Bad 100").contains("銘柄の登録に失敗しました"), ticker);
            assertNull(StockDefinitionManager.get(ticker));
        }
    }

    @Test
    void removeLiquidatesEveryHolderWithinTheCap() throws Exception {
        server.run("stockwapi admin add RMV Removable 1000");
        UUID holder = server.join("Holder", 0);
        UUID rich = server.join("Rich", 0);
        UUID op = server.join("Op", 4);
        StockDatabase.setHoldings(holder, "RMV", 10);
        StockDatabase.setAvgPrice(holder, "RMV", 900);
        StockDatabase.setHoldings(rich, "RMV", 5);
        CurrencyManager.addBalance(rich, 1_999_997_000);

        String refused = server.run("as Op stockwapi admin remove RMV " + holder);
        assertTrue(refused.contains("誤削除防止") && refused.contains("あなたのUUID: " + op), refused);
        assertTrue(StockDefinitionManager.getTickers().contains("RMV"));

        String removed = server.run("as Op stockwapi admin remove rmv " + op);
        // 10 x 1,000 and 5 x 1,000 are reported; Rich is credited only up to 2,000,000,000.
        assertTrue(removed.contains("2人のプレイヤーに総計 15000 KABU"), removed);
        assertEquals(10_000, CurrencyManager.getBalance(holder));
        assertEquals(2_000_000_000, CurrencyManager.getBalance(rich));
        assertEquals(0, StockDatabase.getHoldings(holder, "RMV"));
        assertEquals(0, StockDatabase.getAvgPrice(holder, "RMV"));
        assertNull(StockDefinitionManager.get("RMV"));
        assertFalse(Files.readString(stocksFile).contains("RMV"));
        assertEquals(0, StockDatabase.getCurrentPrice("RMV"));
        assertTrue(server.run("stockwapi admin remove RMV " + op).contains("指定された銘柄が存在しません: RMV"));
    }

    @Test
    void pauseStopsTradingUntilResume() throws Exception {
        UUID trader = server.join("Trader", 0);
        CurrencyManager.addBalance(trader, 10_000);
        server.run("stockwapi admin pause");
        assertTrue(server.run("as Trader stockwapi buy ABC 1").contains(TradeResult.MARKET_PAUSED.getMessage()));

        server.runUpdate();
        assertFalse(StockDatabase.isMarketPaused());
        assertTrue(server.run("as Trader stockwapi buy ABC 1").contains("株式を購入しました"));
    }

    @Test
    void balanceShowsTheFeePool() throws Exception {
        StockDatabase.addAdminBalance(1_234_567 - (int) StockDatabase.getAdminBalance());
        assertTrue(server.run("stockwapi admin balance").contains("残高: 1,234,567 KABU"));
    }

    @Test
    void adminCommandsNeedThePermissionLevel() throws Exception {
        server.join("Guest", 1);
        server.join("Mod", 2);
        assertTrue(server.run("as Guest stockwapi admin balance").contains("Unknown or incomplete command"));
        assertTrue(server.run("as Mod stockwapi admin balance").contains("管理口座"));
        StockConfig.COMMAND_PERMISSION_LEVEL.set(3);
        try {
            assertTrue(server.run("as Mod stockwapi admin balance").contains("Unknown or incomplete command"));
        } finally {
            StockConfig.COMMAND_PERMISSION_LEVEL.set(2);
        }
    }
}
