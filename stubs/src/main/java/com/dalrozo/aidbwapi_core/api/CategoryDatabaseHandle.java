// Stand-in for the core mod's CategoryDatabaseHandle: one category's global and per-player stores.
package com.dalrozo.aidbwapi_core.api;

import com.dalrozo.aidbwapi_core.database.GlobalDatabase;
import com.dalrozo.aidbwapi_core.database.PlayerDatabase;

public class CategoryDatabaseHandle {
    private final GlobalDatabase globalDB = new GlobalDatabase();
    private final PlayerDatabase playerDB = new PlayerDatabase();

    public GlobalDatabase getGlobalDB() {
        return globalDB;
    }

    public PlayerDatabase getPlayerDB() {
        return playerDB;
    }
}
