/*
 * Loads the stock definitions and exchange rates during common setup, then wires the market to its
 * database category once the server has started. On start it registers the category and fetches
 * its handle. Only if a handle comes back does it initialise StockDatabase, request a company
 * description for every loaded definition, and start the periodic MarketUpdateScheduler. On server
 * stop the scheduler is stopped again, so start and stop are paired across one server run.
 */
package com.dalrozo.stock_wapi;

import com.mojang.logging.LogUtils;
import com.dalrozo.aidbwapi_core.api.AiCoreAPI;
import com.dalrozo.aidbwapi_core.api.CategoryDatabaseHandle;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.ExchangeRateManager;
import com.dalrozo.stock_wapi.market.AiCompanyDescGenerator;
import com.dalrozo.stock_wapi.market.MarketUpdateScheduler;
import com.dalrozo.stock_wapi.market.StockDatabase;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * 株式市場wapi mod メインクラス
 */
@Mod(StockMarketMod.MODID)
public class StockMarketMod {

    public static final String MODID = "stock_wapi";
    public static final String DB_CATEGORY = "stock_wapi";
    public static final Logger LOGGER = LogUtils.getLogger();

    public StockMarketMod(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("StockMarket wapi mod initializing...");

        // Configの登録
        modContainer.registerConfig(ModConfig.Type.COMMON, StockConfig.SPEC);

        // Setup runs on the mod event bus, while the server lifecycle listeners go on the global
        // NeoForge bus, because server start and stop events are posted there.
        modEventBus.addListener(this::commonSetup);
        // ServerStartedEvent等のフォージバスイベント
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
    }
    
    private void commonSetup(final FMLCommonSetupEvent event) {
        StockDefinitionManager.load();
        LOGGER.info("Stock definitions loaded: {} stocks", StockDefinitionManager.size());

        ExchangeRateManager.load();
    }

    private void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("StockMarket wapi mod: Server started, initializing...");

        // AiCoreAPIのカテゴリ登録
        AiCoreAPI.getInstance().registerCategory(DB_CATEGORY);

        // DBハンドラー取得・初期化
        CategoryDatabaseHandle dbHandle = AiCoreAPI.getInstance().getCategoryDatabase(DB_CATEGORY);
        // When no handle is returned, the database, descriptions and scheduler are all skipped and
        // only an error is logged, so the market stays inactive for this run.
        if (dbHandle != null) {
            StockDatabase.init(dbHandle);
            LOGGER.info("StockDatabase initialized with category: {}", DB_CATEGORY);

            // 企業説明の自動生成
            for (StockDefinition def : StockDefinitionManager.getAll()) {
                // One generation request is sent per definition on every server start, whatever
                // descriptions may already exist.
                AiCompanyDescGenerator.generateAndSaveDescription(def, event.getServer());
            }

            // 定期更新スケジューラ開始
            MarketUpdateScheduler.start(event.getServer());
        } else {
            LOGGER.error("Failed to get database handle for category: {}", DB_CATEGORY);
        }
    }

    private void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("StockMarket wapi mod: Server stopping, cleaning up...");
        // Stopping here pairs with the start in onServerStarted.
        MarketUpdateScheduler.stop();
    }
}
