/*
 * Checks the text that player commands print against one booted server: stock info, a player's
 * balance and holdings, the news list and ticker completion. State is written straight into
 * StockDatabase before each command, so replies can be compared with known numbers.
 */
package com.dalrozo.stock_wapi.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerTestBase;
import com.dalrozo.stock_wapi.market.StockDatabase;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerCommandsTest extends ServerTestBase {


    @Test
    void infoShowsOneStockAndFindsLowerCaseTickers() throws Exception {
        // A buy demand of 7 makes the info line read buy 7, sell 0.
        StockDatabase.addDemandBuy("XYZ", 7);
        StockDatabase.setCompanyDescription("XYZ", "農業の会社です。");
        // The lower-case xyz must still find XYZ.
        String info = run("stockwapi info xyz");
        assertTrue(info.contains("銘柄詳細: Xeno Farms (XYZ)") && info.contains("現在価格: 1200 KABU")
                && info.contains("市場タイプ: volatile") && info.contains("現在の需給: 買 7 / 売 0")
                && info.contains("農業の会社です。"), info);

        assertTrue(run("stockwapi info QQQ").contains("エラー: 指定された銘柄が見つかりません: QQQ"));
    }

    @Test
    void myinfoShowsBalanceHoldingsAndProfit() throws Exception {
        // The console is not a player, so myinfo is refused there.
        assertTrue(run("stockwapi myinfo").contains("プレイヤーのみ実行可能"));

        UUID steve = join("Steve", 0);
        assertTrue(run("as Steve stockwapi portfolio").contains("保有している銘柄はありません。"));
        StockDatabase.setPlayerBalance(steve, 1234);
        StockDatabase.setHoldings(steve, "ABC", 10);
        StockDatabase.setAvgPrice(steve, "ABC", 520);
        String info = run("as Steve stockwapi myinfo");
        // 10 shares bought at 520 are worth 10 x 500
        assertTrue(info.contains("所持金: 1234 KABU") && info.contains("ABC: 10株 (平均単価: 520) -> 現在価値: 5000 (-200)"), info);
        // An average of 480 flips the sign: 5000 - 10 x 480 = +200.
        StockDatabase.setAvgPrice(steve, "ABC", 480);
        assertTrue(run("as Steve stockwapi portfolio").contains("現在価値: 5000 (+200)"));
    }

    @Test
    void newsShowsTheLatestAndThirtyPastEntriesNewestFirst() throws Exception {
        // This adds 35 entries a minute apart, oldest first. Only the newest 30, from news 35 down
        // to news 6, may be shown.
        for (int i = 1; i <= 35; i++) StockDatabase.addNewsEntry("news " + i, 0, 1_700_000_000_000L + i * 60_000L);
        StockDatabase.setMarketNews("news 35");

        List<String> lines = run("stockwapi news").lines().toList();
        // The first output line is a header, and the current news comes right after it.
        assertEquals("news 35", lines.get(1));
        assertTrue(lines.get(2).endsWith("--- 過去のニュース ---"), lines.get(2));
        List<String> past = lines.subList(3, lines.size());
        assertEquals(30, past.size());
        // Only the shape of the bracketed time stamp is matched, not its values.
        assertTrue(past.get(0).matches("\\[\\d\\d/\\d\\d \\d\\d:\\d\\d] news 35"), past.get(0));
        assertTrue(past.get(29).endsWith(" news 6"), past.get(29));
    }

    @Test
    void tickersCompleteAfterInfoBuyAndSell() throws Exception {
        // After info, every ticker is offered. After buy and sell, tickers are filtered by prefix
        // regardless of case.
        assertEquals("Suggestions: ABC, XYZ\n", run("complete stockwapi info "));
        assertEquals("Suggestions: ABC\n", run("complete stockwapi buy a"));
        assertEquals("Suggestions: XYZ\n", run("complete stockwapi sell X"));
    }
}
