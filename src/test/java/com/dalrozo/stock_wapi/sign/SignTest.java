/*
 * Registers signs through the admin's stockwapi admin sign command and checks their text, what a
 * player's right-click does, who may break them and how a market update treats them. One admin and
 * one player join once for the whole class, with a diamond rate of 100. Each test uses its own x
 * coordinates on the row y 64, z 0, because the placed blocks and the sign registry persist
 * between tests.
 */
package com.dalrozo.stock_wapi.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.ServerTestBase;
import com.dalrozo.stock_wapi.currency.CurrencyManager;
import com.dalrozo.stock_wapi.market.StockDatabase;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignTest extends ServerTestBase {

    static final String OVERWORLD = "minecraft:overworld";
    static UUID player;

    @BeforeAll
    static void setUp() throws Exception {
        join("Admin", 4);
        player = join("Player", 0);
        // Rate 100: two diamonds exchange for 200 KABU and five cost 500.
        run("stockwapi admin setrate diamond 100");
    }

    /** Places a sign at x 0 z, and has the admin register it with the given arguments. */
    private static String registerSign(int x, String arguments) throws Exception {
        run("place " + x + " 64 0");
        // The sign command acts on the block the admin looks at; looking elsewhere is refused, as
        // the next test shows.
        run("look Admin " + x + " 64 0");
        return run("as Admin stockwapi admin sign " + arguments);
    }

    /**
     * Points the player at the sign at x 64 0 before right-clicking it.
     */
    private static String click(int x) throws Exception {
        run("look Player " + x + " 64 0");
        return run("click Player");
    }

    @Test
    void registeredSignShowsItsLinesUntilUnsigned() throws Exception {
        assertTrue(registerSign(1, "price abc").contains("看板を登録しました: PRICE"));
        // The ticker typed as abc is shown upper-cased.
        assertEquals("| [StockWapi]\n| ABC\n| 500 KABU\n| Alpha Mining\n", run("sign 1 64 0"));
        assertTrue(StockSignManager.isRegistered(1, 64, 0, OVERWORLD));

        assertTrue(run("as Admin stockwapi admin unsign").contains("看板の登録を解除しました。"));
        assertFalse(StockSignManager.isRegistered(1, 64, 0, OVERWORLD));
        assertTrue(run("as Admin stockwapi admin unsign").contains("この看板は登録されていません。"));
    }

    @Test
    void signRegistrationIsRefusedWithoutASignOrItsArguments() throws Exception {
        // No sign stands here, so even the valid arguments list are refused.
        run("look Admin 50 64 50");
        assertTrue(run("as Admin stockwapi admin sign list").contains("看板ブロックを見てから実行してください。"));
        assertTrue(registerSign(2, "stock ABC").contains("無効な看板タイプです"));
        assertTrue(registerSign(2, "price").contains("用法: sign price <ticker>"));
        assertTrue(registerSign(2, "buy ABC").contains("用法: sign buy/sell <ticker> <quantity>"));
        assertTrue(registerSign(2, "exchange diamond").contains("用法: sign exchange/buyitem <itemId> <count>"));
        // x 2 is reused because every attempt above is refused, which this confirms.
        assertFalse(StockSignManager.isRegistered(2, 64, 0, OVERWORLD));
    }

    @Test
    void rightClickDoesTheSignsAction() throws Exception {
        CurrencyManager.addBalance(player, 10_000);
        run("give Player diamond 3");
        registerSign(10, "price ABC");
        registerSign(11, "list");
        registerSign(12, "buy ABC 4");
        registerSign(13, "sell ABC 1");
        registerSign(14, "exchange diamond 2");
        registerSign(15, "buyitem diamond 5");
        registerSign(16, "news");
        // Placed but left unregistered, so clicking it opens the normal sign editor.
        run("place 17 64 0");

        assertTrue(click(10).contains("現在価格: 500 KABU"));
        assertTrue(click(11).contains("XYZ Xeno Farms: 1200 KABU"));
        click(12);
        click(13);
        // 4 bought, 1 sold.
        assertEquals(3, StockDatabase.getHoldings(player, "ABC"));
        assertTrue(click(14).contains("diamond x2 を 200 KABU に換金しました。"));
        // 10,000 - 4 x 500 - 20 fee + 500 - 5 fee + 200
        assertEquals(8_675, CurrencyManager.getBalance(player));
        assertTrue(click(15).contains("アイテムを購入しました！（消費: 500 KABU）"));
        // 3 given − 2 exchanged + 5 bought = 6.
        assertEquals("Player's inventory: 6 x minecraft:diamond\n", run("inventory Player"));
        assertTrue(click(16).contains(StockDatabase.getMarketNews()));
        assertEquals("Player opens the sign editor\n", click(17));
    }

    @Test
    void onlyOperatorsBreakRegisteredSigns() throws Exception {
        registerSign(20, "list");
        run("look Player 20 64 0");
        // A player's break is refused and the registration survives.
        assertTrue(run("break Player").contains("管理者のみ破壊できます"));
        assertTrue(StockSignManager.isRegistered(20, 64, 0, OVERWORLD));

        assertTrue(run("break Admin").contains("Admin broke the block at 20 64 0"));
        assertFalse(StockSignManager.isRegistered(20, 64, 0, OVERWORLD));
    }

    @Test
    void marketUpdateRefreshesSignsAndDropsThoseWithoutABlock() throws Exception {
        registerSign(30, "buy XYZ 2");
        // Registered without a placed block, so the update removes it.
        StockSignManager.registerSign(new StockSignManager.SignData(31, 64, 0, OVERWORLD, StockSignManager.SignType.PRICE, "ABC", 0, null));

        runUpdate();
        // The buy sign shows whatever XYZ price the update left.
        assertTrue(run("sign 30 64 0").contains("現在: " + StockDatabase.getCurrentPrice("XYZ") + " KABU"));
        assertTrue(StockSignManager.isRegistered(30, 64, 0, OVERWORLD));
        assertFalse(StockSignManager.isRegistered(31, 64, 0, OVERWORLD));
        // Puts back the prices that other tests assert on, ABC at 500 and XYZ at 1,200.
        StockDatabase.setCurrentPrice("ABC", 500);
        StockDatabase.setCurrentPrice("XYZ", 1200);
    }
}
