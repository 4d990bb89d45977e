/*
 * Static facade over the two stores obtained from a CategoryDatabaseHandle. The global store holds
 * market-wide state: prices, price and volume history, per-ticker buy/sell demand, sentiment,
 * news, counters, per-ticker trend and description keys, the pause flag and the admin balance. The
 * per-player store, keyed by UUID, holds balance, holdings, average buy prices and trade history.
 * init must run first, because the accessors route through ensureInitialized and throw
 * IllegalStateException until both stores are set. Collections live as whole values under one key,
 * so each update reads the map or list, changes it and writes it back with no locking. Missing or
 * mistyped values read as 0, an empty collection, or a default string.
 */
package com.dalrozo.stock_wapi.market;

import com.dalrozo.aidbwapi_core.api.CategoryDatabaseHandle;
import com.dalrozo.aidbwapi_core.database.GlobalDatabase;
import com.dalrozo.aidbwapi_core.database.PlayerDatabase;
import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.config.StockConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StockDatabase {

    /**
     * Both stores are assigned only by init and stay null until then.
     */
    private static GlobalDatabase globalDB;
    private static PlayerDatabase playerDB;

    public static void init(CategoryDatabaseHandle handle) {
        globalDB = handle.getGlobalDB();
        playerDB = handle.getPlayerDB();
        StockMarketMod.LOGGER.info("StockDatabase initialized.");
    }

    private static void ensureInitialized() {
        if (globalDB == null || playerDB == null)
            throw new IllegalStateException("StockDatabase is not initialized. Call init() first.");
    }

    // ===== Generic helpers =====
    public static Object getGlobal(String key) {
        // Raw access to any global key, bypassing the typed helpers, so the caller must handle
        // whatever type is stored.
        ensureInitialized();
        return globalDB.get(key);
    }

    public static void setGlobal(String key, Object value) {
        ensureInitialized();
        globalDB.set(key, value);
    }

    // ===== Prices =====
    public static int getCurrentPrice(String ticker) {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> prices = (Map<String, Object>) globalDB.get("prices");
        // Returns 0 when the map, the ticker or a numeric value is missing; PriceEngine treats
        // that 0 as "not yet seeded".
        if (prices == null) return 0;
        Object val = prices.get(ticker);
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    public static void setCurrentPrice(String ticker, int price) {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> prices = (Map<String, Object>) globalDB.get("prices");
        // The map is created on first write. The read map is changed and then written back with
        // set, so the new price is stored even if get returned a copy.
        if (prices == null) prices = new LinkedHashMap<>();
        prices.put(ticker, price);
        globalDB.set("prices", prices);
    }

    public static Map<String, Integer> getAllPrices() {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> prices = (Map<String, Object>) globalDB.get("prices");
        // Builds a fresh map, skipping non-numeric entries, so callers get only integer prices in
        // stored order.
        Map<String, Integer> result = new LinkedHashMap<>();
        if (prices != null) for (Map.Entry<String, Object> e : prices.entrySet())
            if (e.getValue() instanceof Number) result.put(e.getKey(), ((Number) e.getValue()).intValue());
        return result;
    }

    // ===== Price History =====
    @SuppressWarnings("unchecked")
    public static List<Integer> getPriceHistory(String ticker) {
        ensureInitialized();
        Map<String, Object> history = (Map<String, Object>) globalDB.get("priceHistory");
        if (history == null) return new ArrayList<>();
        Object list = history.get(ticker);
        // Anything that is not a list reads as empty history; non-numeric elements are dropped by
        // convertToIntList.
        return list instanceof List ? convertToIntList((List<Object>) list) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public static void addPriceHistory(String ticker, int price) {
        ensureInitialized();
        Map<String, Object> history = (Map<String, Object>) globalDB.get("priceHistory");
        if (history == null) history = new LinkedHashMap<>();
        List<Object> list = (List<Object>) history.get(ticker);
        // A ticker's list starts on its first entry and grows by one per cycle; no size cap is
        // applied here, unlike volume history.
        if (list == null) list = new ArrayList<>();
        list.add(price);
        history.put(ticker, list);
        globalDB.set("priceHistory", history);
    }

    // ===== Market Sentiment =====
    public static int getSentiment() {
        ensureInitialized();
        Object val = globalDB.get("sentiment");
        // Sentiment defaults to 0, which calcSentimentDelta treats as no effect.
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    public static void setSentiment(int sentiment) {
        ensureInitialized();
        globalDB.set("sentiment", sentiment);
    }

    // ===== News History =====
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getNewsHistory() {
        ensureInitialized();
        Object val = globalDB.get("newsHistory");
        if (val instanceof List) return (List<Map<String, Object>>) val;
        // Any non-list value reads as an empty history.
        return new ArrayList<>();
    }

    public static void addNewsEntry(String text, int sentiment, long timestamp) {
        ensureInitialized();
        List<Map<String, Object>> history = getNewsHistory();
        // The history is copied into a new ArrayList before appending, so the add works even if
        // the list read back cannot be modified. Each entry holds text, sentiment and timestamp.
        List<Map<String, Object>> mutable = new ArrayList<>(history);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("text", text);
        entry.put("sentiment", sentiment);
        entry.put("timestamp", timestamp);
        mutable.add(entry);
        globalDB.set("newsHistory", mutable);
    }

    // ===== Demand =====
    public static int getDemandBuy(String ticker) {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> demand = (Map<String, Object>) globalDB.get("demandBuy");
        if (demand == null) return 0;
        Object val = demand.get(ticker);
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    public static void addDemandBuy(String ticker, int amount) {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> demand = (Map<String, Object>) globalDB.get("demandBuy");
        if (demand == null) demand = new LinkedHashMap<>();
        // Amounts accumulate per ticker until resetDemand; the running total is what PriceEngine
        // reads as demandBuy.
        int current = demand.get(ticker) instanceof Number ? ((Number) demand.get(ticker)).intValue() : 0;
        demand.put(ticker, current + amount);
        globalDB.set("demandBuy", demand);
    }

    public static int getDemandSell(String ticker) {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> demand = (Map<String, Object>) globalDB.get("demandSell");
        if (demand == null) return 0;
        Object val = demand.get(ticker);
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    public static void addDemandSell(String ticker, int amount) {
        ensureInitialized();
        @SuppressWarnings("unchecked")
        Map<String, Object> demand = (Map<String, Object>) globalDB.get("demandSell");
        if (demand == null) demand = new LinkedHashMap<>();
        // Mirrors addDemandBuy for sell-side demand; the two totals are subtracted to get net
        // demand.
        int current = demand.get(ticker) instanceof Number ? ((Number) demand.get(ticker)).intValue() : 0;
        demand.put(ticker, current + amount);
        globalDB.set("demandSell", demand);
    }

    public static void resetDemand() {
        ensureInitialized();
        // Both demand maps are replaced with empty ones rather than cleared per ticker, so every
        // ticker's demand drops to 0 at once.
        globalDB.set("demandBuy", new LinkedHashMap<String, Object>());
        globalDB.set("demandSell", new LinkedHashMap<String, Object>());
    }

    // ===== Volume History =====
    private static int getVolumeHistorySize() {
        // Keeps five days of cycles; for example, 24 updates per day keeps 120 entries.
        return StockConfig.UPDATES_PER_DAY.get() * 5;
    }

    @SuppressWarnings("unchecked")
    public static List<Integer> getVolumeHistory() {
        ensureInitialized();
        Object val = globalDB.get("volumeHistory");
        // Returns a converted copy, which addVolumeHistory appends to and writes back whole.
        if (val instanceof List) return convertToIntList((List<Object>) val);
        return new ArrayList<>();
    }

    public static void addVolumeHistory(int totalVolume) {
        ensureInitialized();
        List<Integer> history = getVolumeHistory();
        history.add(totalVolume);
        int maxSize = getVolumeHistorySize();
        while (history.size() > maxSize) history.remove(0);
        globalDB.set("volumeHistory", history);
    }

    public static double getAvgVolume() {
        List<Integer> history = getVolumeHistory();
        // An empty history gives 0.0, which the demand scaling handles through its Math.max(1.0,
        // ...) divisor.
        if (history.isEmpty()) return 0.0;
        int sum = 0;
        // The sum is kept as an int before dividing.
        for (int v : history) sum += v;
        return (double) sum / history.size();
    }

    // ===== Update Counter =====
    public static int getUpdateCounter() {
        ensureInitialized();
        Object val = globalDB.get("updateCounter");
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    public static void incrementUpdateCounter() {
        ensureInitialized();
        // Read-then-write increment; a missing counter starts from 0, so the first call stores 1.
        globalDB.set("updateCounter", getUpdateCounter() + 1);
    }

    public static long getLastUpdateTime() {
        ensureInitialized();
        Object val = globalDB.get("lastUpdateTime");
        return val instanceof Number ? ((Number) val).longValue() : 0L;
    }

    public static void setLastUpdateTime(long timestamp) {
        ensureInitialized();
        globalDB.set("lastUpdateTime", timestamp);
    }

    // ===== Market News =====
    public static String getMarketNews() {
        ensureInitialized();
        Object val = globalDB.get("marketNews");
        // When no news string is stored, a fixed placeholder message is returned instead of null.
        return val instanceof String ? (String) val : "ニュースはありません。";
    }

    public static void setMarketNews(String news) {
        ensureInitialized();
        globalDB.set("marketNews", news);
    }

    // ===== Company Descriptions (キー直接) =====
    public static String getCompanyDescription(String ticker) {
        ensureInitialized();
        // Descriptions live under their own per-ticker key, "companyDesc_" plus the ticker, rather
        // than inside a map; when absent they read as an empty string.
        Object val = globalDB.get("companyDesc_" + ticker);
        return val instanceof String ? (String) val : "";
    }

    public static void setCompanyDescription(String ticker, String description) {
        ensureInitialized();
        globalDB.set("companyDesc_" + ticker, description);
    }

    // ===== Current Market Trends (キー直接) =====
    public static String getCurrentTrend(String ticker) {
        ensureInitialized();
        Object val = globalDB.get("currentTrend_" + ticker);
        // Returns null when unset, which calcTrendDelta relies on to fall back to the definition's
        // trend.
        return val instanceof String ? (String) val : null;
    }

    public static void setCurrentTrend(String ticker, String trend) {
        ensureInitialized();
        globalDB.set("currentTrend_" + ticker, trend);
    }

    // ===== Market Pause =====
    public static boolean isMarketPaused() {
        ensureInitialized();
        Object val = globalDB.get("marketPaused");
        // Only a stored Boolean true counts as paused; a missing or other value means the market
        // runs.
        return val instanceof Boolean && (Boolean) val;
    }

    public static void setMarketPaused(boolean paused) {
        ensureInitialized();
        globalDB.set("marketPaused", paused);
    }

    // ===== Admin Balance =====
    public static long getAdminBalance() {
        ensureInitialized();
        Object val = globalDB.get("adminBalance");
        return val instanceof Number ? ((Number) val).longValue() : 0L;
    }

    public static void addAdminBalance(int amount) {
        ensureInitialized();
        // The balance is stored as a long, and the int amount is added to the current value (0
        // when missing).
        globalDB.set("adminBalance", getAdminBalance() + amount);
    }

    // ===== Player Balance =====
    public static int getPlayerBalance(UUID playerId) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "balance");
        // Player balance is kept as an int and reads as 0 for players with no stored value.
        return val instanceof Number ? ((Number) val).intValue() : 0;
    }

    public static void setPlayerBalance(UUID playerId, int balance) {
        ensureInitialized();
        playerDB.set(playerId, "balance", balance);
    }

    // ===== Player Holdings =====
    @SuppressWarnings("unchecked")
    public static int getHoldings(UUID playerId, String ticker) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "holdings");
        if (val instanceof Map) {
            Object h = ((Map<String, Object>) val).get(ticker);
            // A missing holdings map or ticker reads as 0 shares.
            return h instanceof Number ? ((Number) h).intValue() : 0;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static void setHoldings(UUID playerId, String ticker, int quantity) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "holdings");
        Map<String, Object> holdings = val instanceof Map ? (Map<String, Object>) val : new LinkedHashMap<>();
        // A quantity of 0 or less removes the ticker, so the map only lists positive positions and
        // getHoldings then reports 0.
        if (quantity <= 0) holdings.remove(ticker);
        else holdings.put(ticker, quantity);
        playerDB.set(playerId, "holdings", holdings);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Integer> getAllHoldings(UUID playerId) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "holdings");
        Map<String, Integer> result = new LinkedHashMap<>();
        // Builds a fresh map of only the numeric entries, in stored order.
        if (val instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) val).entrySet())
            if (e.getValue() instanceof Number) result.put(e.getKey(), ((Number) e.getValue()).intValue());
        return result;
    }

    // ===== Player Average Buy Price =====
    @SuppressWarnings("unchecked")
    public static int getAvgPrice(UUID playerId, String ticker) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "avgPrices");
        if (val instanceof Map) {
            Object p = ((Map<String, Object>) val).get(ticker);
            return p instanceof Number ? ((Number) p).intValue() : 0;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static void setAvgPrice(UUID playerId, String ticker, int avgPrice) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "avgPrices");
        Map<String, Object> avgPrices = val instanceof Map ? (Map<String, Object>) val : new LinkedHashMap<>();
        // Same removal rule as holdings: an average price of 0 or less drops the ticker, and
        // getAvgPrice then returns 0.
        if (avgPrice <= 0) avgPrices.remove(ticker);
        else avgPrices.put(ticker, avgPrice);
        playerDB.set(playerId, "avgPrices", avgPrices);
    }

    // ===== All Player IDs =====
    public static List<UUID> getAllPlayerIds() {
        ensureInitialized();
        return playerDB.getAllPlayerIds();
    }

    // ===== Trade History =====
    @SuppressWarnings("unchecked")
    public static void addTradeHistory(UUID playerId, String ticker, String type, int quantity, int price, int fee, long timestamp) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "tradeHistory");
        // Copies any existing list before appending, then writes the full list back. Each record
        // holds ticker, type, quantity, price, fee and timestamp.
        List<Map<String, Object>> history = val instanceof List ? new ArrayList<>((List<Map<String, Object>>) val) : new ArrayList<>();
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("ticker", ticker);
        record.put("type", type);
        record.put("quantity", quantity);
        record.put("price", price);
        record.put("fee", fee);
        record.put("timestamp", timestamp);
        history.add(record);
        playerDB.set(playerId, "tradeHistory", history);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getTradeHistory(UUID playerId) {
        ensureInitialized();
        Object val = playerDB.get(playerId, "tradeHistory");
        // Any non-list value reads as an empty history.
        if (val instanceof List) return (List<Map<String, Object>>) val;
        return new ArrayList<>();
    }

    // ===== クリーンアップ =====
    @SuppressWarnings("unchecked")
    public static void removeTickerData(String ticker) {
        ensureInitialized();
        
        // 1. prices から削除
        Map<String, Object> prices = (Map<String, Object>) globalDB.get("prices");
        if (prices != null) {
            prices.remove(ticker);
            globalDB.set("prices", prices);
        }
        
        // 2. priceHistory から削除
        Map<String, Object> history = (Map<String, Object>) globalDB.get("priceHistory");
        if (history != null) {
            history.remove(ticker);
            globalDB.set("priceHistory", history);
        }
        
        // 3. デマンド値から削除
        Map<String, Object> dBuy = (Map<String, Object>) globalDB.get("demandBuy");
        if (dBuy != null) {
            dBuy.remove(ticker);
            globalDB.set("demandBuy", dBuy);
        }
        Map<String, Object> dSell = (Map<String, Object>) globalDB.get("demandSell");
        if (dSell != null) {
            dSell.remove(ticker);
            globalDB.set("demandSell", dSell);
        }
        
        // 4. 会社概要
        globalDB.set("companyDesc_" + ticker, null); 
        
        StockMarketMod.LOGGER.info("[StockDatabase] Removed all data for ticker: {}", ticker);
    }

    // ===== Utility =====
    private static List<Integer> convertToIntList(List<Object> list) {
        List<Integer> result = new ArrayList<>();
        // Only Number elements are kept, converted with intValue, so 12.7 becomes 12 and
        // non-numeric entries are skipped.
        for (Object obj : list) if (obj instanceof Number) result.add(((Number) obj).intValue());
        return result;
    }
}
