/*
 * Exercises item-to-KABU exchange, KABU-to-item purchase and the admin rate commands on one booted
 * server. setUp registers three rates shared by every test: diamond under a bare id, emerald under
 * its full id, and a full id with no matching item. The tests then give items, run player
 * commands, and compare balances, inventories and exchange_rates.json.
 */
package com.dalrozo.stock_wapi.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExchangeTest extends ServerTestBase {

    static Path ratesFile;

    @BeforeAll
    static void setUp() throws Exception {
        ratesFile = gameDir.resolve("config/stock_wapi/exchange_rates.json");
        // An id containing a colon is quoted, and bare diamond is stored as typed.
        run("stockwapi admin setrate diamond 100");
        run("stockwapi admin setrate \"minecraft:emerald\" 50");
        // This rate belongs to an id with no registered item, so it reaches the unknown-item
        // refusal.
        run("stockwapi admin setrate \"minecraft:unobtainium\" 5");
    }

    @Test
    void ratesAreSavedListedRemovedAndLoadedAgain() throws Exception {
        run("stockwapi admin setrate gold_ingot 7");
        assertTrue(run("stockwapi admin listrates").contains("gold_ingot = 7 KABU"));
        // The pretty-printed JSON puts a space after the colon.
        assertTrue(Files.readString(ratesFile).contains("\"gold_ingot\": 7"));
        // Reloading from disk shows the rate reached the file, not only memory.
        ExchangeRateManager.load();
        assertEquals(7, ExchangeRateManager.getRate("gold_ingot"));

        assertTrue(run("stockwapi admin removerate gold_ingot").contains("交換レートを削除しました: gold_ingot"));
        assertTrue(run("stockwapi admin removerate gold_ingot").contains("登録されていないアイテムです: gold_ingot"));
        ExchangeRateManager.load();
        // Map.equals ignores order, so this checks only that exactly the three setUp rates remain.
        assertEquals(Map.of("diamond", 100, "minecraft:emerald", 50, "minecraft:unobtainium", 5), ExchangeRateManager.getAllRates());
    }

    @Test
    void exchangeTurnsItemsIntoKabu() throws Exception {
        UUID miner = join("Miner", 0);
        run("give Miner diamond 70");
        // Of the 70 diamonds given, 65 are exchanged at 100 each, which leaves 5.
        String exchanged = run("as Miner stockwapi exchange diamond 65");
        assertTrue(exchanged.contains("diamond x65 を 6500 KABU に換金しました。"), exchanged);
        assertEquals(6_500, CurrencyManager.getBalance(miner));
        assertEquals("Miner's inventory: 5 x minecraft:diamond\n", run("inventory Miner"));
    }

    @Test
    void refusedExchangesKeepItemsAndKabu() throws Exception {
        UUID saver = join("Saver", 0);
        run("give Saver diamond 5");
        run("give Saver gold_ingot 5");
        // A balance of 1,999,999,950 leaves room for less than one diamond at 100, so the cap
        // refusal fires.
        CurrencyManager.addBalance(saver, 1_999_999_950);

        // Each refusal hits a different check in turn: no rate, unknown id, too few items, then
        // the balance cap.
        assertTrue(run("as Saver stockwapi exchange gold_ingot 1").contains("交換レートが設定されていないアイテムです: gold_ingot"));
        assertTrue(run("as Saver stockwapi exchange \"minecraft:unobtainium\" 1").contains("存在しないアイテムIDです"));
        assertTrue(run("as Saver stockwapi exchange diamond 6").contains("アイテムが不足しています: diamond (必要: 6 / 所持: 5)"));
        assertTrue(run("as Saver stockwapi exchange diamond 1").contains("20億KABUの上限"));

        // None of the refusals changed the balance or the items.
        assertEquals(1_999_999_950, CurrencyManager.getBalance(saver));
        assertEquals("Saver's inventory: 5 x minecraft:diamond, 5 x minecraft:gold_ingot\n", run("inventory Saver"));
    }

    @Test
    void buyitemTurnsKabuIntoItems() throws Exception {
        UUID buyer = join("Buyer", 0);
        CurrencyManager.addBalance(buyer, 1_000);
        // 3 emeralds at 50 cost 150, leaving 850 of the 1,000.
        String bought = run("as Buyer stockwapi buyitem \"minecraft:emerald\" 3");
        assertTrue(bought.contains("アイテムを購入しました: minecraft:emerald x3 (消費: 150 KABU)"), bought);
        assertEquals(850, CurrencyManager.getBalance(buyer));
        assertEquals("Buyer's inventory: 3 x minecraft:emerald\n", run("inventory Buyer"));

        assertTrue(run("as Buyer stockwapi buyitem gold_ingot 1").contains("交換レートが設定されていないアイテムです"));
        // 9 diamonds at 100 need 900, which is more than the 850 left.
        assertTrue(run("as Buyer stockwapi buyitem diamond 9").contains("KABUが不足しています (必要: 900 KABU)"));
        assertEquals(850, CurrencyManager.getBalance(buyer));
    }

    @Test
    void itemIdsCompleteAfterExchangeBuyitemAndRemoverate() throws Exception {
        // Suggestions come from the rate keys as typed, in insertion order.
        assertTrue(run("complete stockwapi exchange ").contains("diamond, minecraft:emerald"));
        // The prefix mi matches the two namespaced ids but not diamond.
        assertEquals("Suggestions: minecraft:emerald, minecraft:unobtainium\n", run("complete stockwapi buyitem mi"));
        assertEquals("Suggestions: diamond\n", run("complete stockwapi admin removerate d"));
    }
}
