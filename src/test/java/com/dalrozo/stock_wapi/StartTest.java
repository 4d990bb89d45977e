package com.dalrozo.stock_wapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrozo.stock_wapi.market.StockDatabase;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void firstUpdateSeedsEveryStockAndStoresTheNews(@TempDir Path gameDir) throws Exception {
        ServerFixture server = new ServerFixture(gameDir);

        assertEquals(500, StockDatabase.getCurrentPrice("ABC"));
        assertEquals(1200, StockDatabase.getCurrentPrice("XYZ"));
        // No AI reply is configured, so the mod's own fallback news is stored.
        assertTrue(StockDatabase.getMarketNews().startsWith("通信障害"));
        assertEquals(1, StockDatabase.getNewsHistory().size());
        assertFalse(StockDatabase.isMarketPaused());
        String list = server.run("stockwapi list");
        assertTrue(list.contains("Alpha Mining (ABC) : 500 KABU") && list.contains("Xeno Farms (XYZ) : 1200 KABU"), list);

        server.close();
    }
}
