/*
 * Runs the periodic market update on one daemon thread. The interval is a day divided by
 * UPDATES_PER_DAY, and the first run waits only for what remains since the stored last-update
 * time. Each tick posts executeUpdate to the server thread. That step can pause trading and then
 * requests AI news. When the news arrives, finishUpdate runs on the server thread again: it
 * updates prices, stores the news, broadcasts it, refreshes the signs and resumes trading. start
 * replaces any running executor and stop shuts it down, and these static fields are shared by
 * both.
 */
package com.dalrozo.stock_wapi.market;

import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.sign.StockSignManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class MarketUpdateScheduler {

    private static ScheduledExecutorService scheduler;
    private static MinecraftServer serverRef;

    public static void start(MinecraftServer server) {
        serverRef = server;

        // Shutting down the previous executor first keeps repeated start calls from leaving two
        // update schedules running.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StockWapi-UpdateScheduler");
            // As a daemon thread, it does not keep the JVM alive after the server exits.
            t.setDaemon(true);
            return t;
        });

        long intervalMs = calcIntervalMs();
        long initialDelayMs = calcInitialDelayMs(intervalMs);

        // Both branches schedule the same task and differ only in the initial delay and the log
        // message.
        if (initialDelayMs <= 0) {
            StockMarketMod.LOGGER.info("[Scheduler] Missed update detected. Executing immediately.");
            scheduler.scheduleAtFixedRate(
                    () -> safeExecute(server),
                    0,
                    intervalMs,
                    TimeUnit.MILLISECONDS
            );
        } else {
            StockMarketMod.LOGGER.info("[Scheduler] Next update in {}ms (interval: {}ms)",
                    initialDelayMs, intervalMs);
            scheduler.scheduleAtFixedRate(
                    () -> safeExecute(server),
                    initialDelayMs,
                    intervalMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    public static void stop() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            StockMarketMod.LOGGER.info("[Scheduler] Stopped.");
        }
        serverRef = null;
    }

    /**
     * The try covers only handing the task to the server. A ScheduledExecutorService cancels later
     * runs of a periodic task once it throws, so catching here keeps the schedule alive.
     */
    private static void safeExecute(MinecraftServer server) {
        try {
            server.execute(() -> executeUpdate(server));
        } catch (Exception e) {
            StockMarketMod.LOGGER.error("[Scheduler] Error in update cycle: {}", e.getMessage(), e);
        }
    }

    private static void executeUpdate(MinecraftServer server) {
        StockMarketMod.LOGGER.info("[Scheduler] Starting market update cycle...");

        // The pause lasts until finishUpdate's finally block, or until the catch below if the
        // request cannot be started.
        if (StockConfig.TRADING_PAUSED_ON_UPDATE.get()) {
            StockDatabase.setMarketPaused(true);
        }

        // generateMarketNews already turns AI errors into results, so exceptionally handles
        // failures in the later stage, such as server.execute throwing.
        try {
            StockMarketMod.LOGGER.info("[Scheduler] Requesting market news from AI...");
            
            // AIへ問い合わせ（非同期）
            AiNewsGenerator.generateMarketNews().thenAcceptAsync(aiResult -> {
                // 受信後はメインスレッドに切り替えて実行
                server.execute(() -> finishUpdate(server, aiResult));
            }).exceptionally(ex -> {
                StockMarketMod.LOGGER.error("[Scheduler] Error requesting AI news: ", ex);
                server.execute(() -> {
                    finishUpdate(server, new AiNewsGenerator.AiNewsResult("AIニュースの取得に失敗しました。", 0));
                });
                return null;
            });
        } catch (Exception e) {
            StockMarketMod.LOGGER.error("[Scheduler] Unexpected error initiating price update: {}", e.getMessage(), e);
            // Trading is resumed here only when no finishUpdate will run to do it.
            if (StockConfig.TRADING_PAUSED_ON_UPDATE.get()) {
                StockDatabase.setMarketPaused(false);
            }
        }
    }

    private static void finishUpdate(MinecraftServer server, AiNewsGenerator.AiNewsResult aiResult) {
        try {
            StockMarketMod.LOGGER.info("[Scheduler] Received AI News. Sentiment: {}, News: {}", aiResult.sentiment(), aiResult.news());
            
            // ここで一括アップデートを呼び出し
            PriceEngine.updateAllPrices(aiResult.sentiment());

            // ニュースと心理スコアの保存
            StockDatabase.setMarketNews(aiResult.news());
            // The timestamp is taken after prices are updated, on the server thread.
            StockDatabase.addNewsEntry(aiResult.news(), aiResult.sentiment(), System.currentTimeMillis());

            // ニュースを全参加者に通知
            server.getPlayerList().getPlayers().forEach(player -> {
                player.sendSystemMessage(Component.literal("§e§l[StockWapi] === 市場ニュース ==="));
                player.sendSystemMessage(Component.literal("§7" + aiResult.news()));
            });

            StockSignManager.updateAllSigns(server);

        } catch (Exception e) {
            StockMarketMod.LOGGER.error("[Scheduler] Error during price update finalization: {}", e.getMessage(), e);
        } finally {
            // In a finally block, trading resumes even if the price update, broadcasting or sign
            // refresh throws.
            if (StockConfig.TRADING_PAUSED_ON_UPDATE.get()) {
                StockDatabase.setMarketPaused(false);
            }
            StockMarketMod.LOGGER.info("[Scheduler] Market update cycle complete. Trading resumed.");
        }
    }

    private static long calcIntervalMs() {
        int updatesPerDay = StockConfig.UPDATES_PER_DAY.get();
        // 24L keeps the arithmetic in long. With 4 updates a day, the interval is 86,400,000 / 4 =
        // 21,600,000 ms, which is 6 hours.
        return (24L * 60 * 60 * 1000) / updatesPerDay;
    }

    private static long calcInitialDelayMs(long intervalMs) {
        long lastUpdate = StockDatabase.getLastUpdateTime();
        // With no stored update time, the first run happens at once.
        if (lastUpdate <= 0) return 0;
        long elapsed = System.currentTimeMillis() - lastUpdate;
        // With a 6-hour interval and a last update 5 hours ago, remaining is 3,600,000 ms. At 7
        // hours it is negative and clamps to 0.
        long remaining = intervalMs - elapsed;
        return Math.max(0, remaining);
    }
}
