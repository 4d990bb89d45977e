/*
 * Runs whole market updates with a scripted AI reply, read from the file named by the aicore.reply
 * system property. It then checks the stored news, sentiment, price moves and descriptions. The
 * property is set before the tests and cleared after them. Each test rewrites reply.txt before the
 * update or stock add it should affect.
 */
package com.dalrozo.stock_wapi.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerTestBase;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarketCycleTest extends ServerTestBase {

    static Path reply;

    @BeforeAll
    static void setUp() throws Exception {
        reply = gameDir.resolve("reply.txt");
        // This is set after the base class booted the server, so the first update ran without a
        // reply; later AI requests read this file.
        System.setProperty("aicore.reply", reply.toString());
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty("aicore.reply");
    }

    @Test
    void aiReplyGivesNewsSentimentPricesAndDescriptions() throws Exception {
        // The reply is wrapped in a json code fence and its news holds a newline; the stored news
        // must lose both.
        Files.writeString(reply, "```json\n{\"news\": \"ダイヤ鉱脈を発見\\n鉱業株が急騰\", \"sentiment\": 99,"
                + " \"description\": \"老舗の採掘会社です。\"}\n```");
        int newsCount = StockDatabase.getNewsHistory().size();
        int historyLength = StockDatabase.getPriceHistory("XYZ").size();
        // A buy demand of 50 on ABC checks that an update resets demand to 0.
        StockDatabase.addDemandBuy("ABC", 50);

        for (int cycle = 0; cycle < 5; cycle++) {
            // Prices are captured before each update so each step's move can be bounded.
            Map<String, Integer> before = StockDatabase.getAllPrices();
            runUpdate();
            for (StockDefinition def : StockDefinitionManager.getAll()) {
                // was / 10 is integer division, so a price of 1,200 may move by at most 120.
                int was = before.get(def.ticker);
                int now = StockDatabase.getCurrentPrice(def.ticker);
                // at most 10% a cycle, and within the stock's bounds (XYZ's maximum is 1,300)
                assertTrue(Math.abs(now - was) <= was / 10 && now >= def.minPrice && now <= def.maxPrice,
                        def.ticker + ": " + was + " -> " + now);
            }
        }

        // The newline in the news is stored as a space.
        assertEquals("ダイヤ鉱脈を発見 鉱業株が急騰", StockDatabase.getMarketNews());
        assertEquals(newsCount + 5, StockDatabase.getNewsHistory().size());
        // The sentiment is clamped to the configured range of 10.
        assertEquals(10, StockDatabase.getNewsHistory().get(newsCount).get("sentiment"));
        // Each update appends one price point per stock.
        assertEquals(historyLength + 5, StockDatabase.getPriceHistory("XYZ").size());
        assertEquals(0, StockDatabase.getDemandBuy("ABC"));

        run("stockwapi admin add NEW Newcomer 300");
        // The same reply also supplies the description for a newly added stock.
        assertEquals("老舗の採掘会社です。", awaitDescription("NEW"));
    }

    @Test
    void replyThatIsNotJsonGivesTheFallbackNewsAndAPlainDescription() throws Exception {
        // A reply with no JSON object is stored as news with a fixed prefix, and its sentiment is
        // 0.
        Files.writeString(reply, "市場は静かです");
        runUpdate();
        assertEquals("【形式異常】市場は静かです", StockDatabase.getMarketNews());
        assertEquals(0, StockDatabase.getNewsHistory().get(StockDatabase.getNewsHistory().size() - 1).get("sentiment"));

        // A plain-text description in a code fence is stored without the fence.
        Files.writeString(reply, "```\n小さな農園です。\n```");
        // The description path takes the fenced plain text without needing JSON.
        run("stockwapi admin add TXT Textile 300");
        assertEquals("小さな農園です。", awaitDescription("TXT"));
    }
}
