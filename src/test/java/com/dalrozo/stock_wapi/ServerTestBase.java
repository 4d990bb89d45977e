package com.dalrozo.stock_wapi;

import com.dalrozo.stock_wapi.market.StockDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Boots the built mod in the stand-in server once for each test class, with config/ in the class's
 * own folder, and waits for the first market update; the server must stop when the class is done.
 * Console lines run on the server thread; run returns what they printed.
 */
public abstract class ServerTestBase {

    /**
     * XYZ starts at 1,200 with maxPrice 1,300, so price rises soon reach its cap.
     */
    private static final String TWO_STOCKS = """
            [{"ticker": "ABC", "name": "Alpha Mining", "initialPrice": 500, "volatility": 0.05, "stability": 0.5,
              "trend": "neutral", "marketType": "stable", "minPrice": 100, "maxPrice": 1000000,
              "tradeImpactFactor": 0.3, "aiImpactFactor": 0.1, "reboundStrength": 0.05, "description": ""},
             {"ticker": "XYZ", "name": "Xeno Farms", "initialPrice": 1200, "volatility": 0.1, "stability": 0.3,
              "trend": "bullish", "marketType": "volatile", "minPrice": 200, "maxPrice": 1300,
              "tradeImpactFactor": 0.3, "aiImpactFactor": 0.2, "reboundStrength": 0.05, "description": ""}]
            """;

    /**
     * Static, so every test in a class shares one server and its state. Tests pick their own
     * player names and tickers rather than rely on order.
     */
    protected static Path gameDir;
    private static StandInServer server;
    private static Thread thread;

    @BeforeAll
    static void boot(@TempDir Path dir) throws Exception {
        gameDir = dir;
        Path stocks = gameDir.resolve("config/stock_wapi/stocks.json");
        Files.createDirectories(stocks.getParent());
        // Written before the server starts so the stocks are in place when definitions are loaded.
        Files.writeString(stocks, TWO_STOCKS);
        server = new StandInServer(Path.of("target/classes"), gameDir, System.out);
        thread = new Thread(server::run, "Server thread");
        thread.start();
        awaitUpdates(1);
    }

    protected static String run(String line) throws Exception {
        return server.submit(line).get(10, TimeUnit.SECONDS);
    }

    protected static UUID join(String name, int permissionLevel) throws Exception {
        String joined = run("join " + name + " " + permissionLevel);
        // Takes the text between "UUID " and the first comma of the join reply. This depends on
        // that reply's format.
        return UUID.fromString(joined.substring(joined.indexOf("UUID ") + 5, joined.indexOf(',')));
    }

    /** Runs the next market update now: the last update is forgotten and the scheduler restarted. */
    protected static void runUpdate() throws Exception {
        int next = StockDatabase.getUpdateCounter() + 1;
        // The time is cleared before resume so the restarted scheduler finds an update due at
        // once.
        StockDatabase.setLastUpdateTime(0);
        run("stockwapi admin resume");
        awaitUpdates(next);
    }

    /** Waits up to five seconds for the company description that the AI request stores. */
    protected static String awaitDescription(String ticker) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        while (StockDatabase.getCompanyDescription(ticker).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        return StockDatabase.getCompanyDescription(ticker);
    }

    private static void awaitUpdates(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                if (StockDatabase.getUpdateCounter() >= count) {
                    run(""); // queued behind the update's task, so that task has finished
                    return;
                }
            } catch (Exception notStartedYet) {
                // StockDatabase is initialised when the server has started.
            }
            // The deadline is checked only after one more look at the counter.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No market update " + count);
            Thread.sleep(20);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        run("stop");
        thread.join(10_000);
        if (thread.isAlive()) throw new AssertionError("The server did not stop");
    }
}
