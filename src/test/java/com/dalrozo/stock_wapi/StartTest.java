package com.dalrozo.stock_wapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.market.StockDatabase;

import org.junit.jupiter.api.Test;

/** The start itself: the base class boots the server before, and stops it after, this test. */
class StartTest extends ServerTestBase {

    @Test
    void firstUpdateSeedsEveryStockAndStoresTheNews() throws Exception {
        // The first update only seeds, so prices still equal initialPrice.
        assertEquals(500, StockDatabase.getCurrentPrice("ABC"));
        assertEquals(1200, StockDatabase.getCurrentPrice("XYZ"));
        // No AI reply is configured, so the mod's own fallback news is stored.
        assertTrue(StockDatabase.getMarketNews().startsWith("通信障害"));
        // One news entry per update so far.
        assertEquals(1, StockDatabase.getNewsHistory().size());
        assertFalse(StockDatabase.isMarketPaused());
        String list = run("stockwapi list");
        assertTrue(list.contains("Alpha Mining (ABC) : 500 KABU") && list.contains("Xeno Farms (XYZ) : 1200 KABU"), list);
    }
}
