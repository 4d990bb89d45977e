/*
 * Keeps the registry of function signs as a list of plain maps in StockDatabase's global "signs"
 * value, identified by x, y, z and dimension, and converts entries to and from the SignData
 * record. Each public operation reloads the list, works on a copy and writes the whole list back,
 * and registerSign first drops any entry at the same position. Separately, it renders four display
 * lines per sign type from current prices and exchange rates and pushes them into the live
 * SignBlockEntity. updateAllSigns refreshes every registered sign and unregisters entries whose
 * dimension cannot be parsed or whose block is no longer a sign.
 */
package com.dalrozo.stock_wapi.sign;

import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.ExchangeRateManager;
import com.dalrozo.stock_wapi.market.StockDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * 看板管理
 * StockDatabaseのグローバル値"signs"に看板一覧を保存する
 */
public class StockSignManager {

    /** 看板の機能タイプ */
    public enum SignType {
        PRICE,    // 銘柄価格表示
        LIST,     // 銘柄一覧
        BUY,      // 株購入
        SELL,     // 株売却
        EXCHANGE, // アイテム→KABU
        BUYITEM,  // KABU→アイテム
        NEWS;     // ニュース表示

        /**
         * Matching ignores case, so "buy" gives BUY; an unrecognised name gives null rather than
         * an exception, which callers use to skip bad entries.
         */
        public static SignType fromString(String s) {
            try {
                return valueOf(s.toUpperCase());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * 看板の登録データ
     *
     * @param x         看板のX座標
     * @param y         看板のY座標
     * @param z         看板のZ座標
     * @param dimension ディメンションID
     * @param type      看板タイプ
     * @param ticker    銘柄コード（PRICE/BUY/SELL用）
     * @param quantity  数量（BUY/SELL/EXCHANGE/BUYITEM用）
     * @param itemId    アイテムID（EXCHANGE/BUYITEM用）
     */
    public record SignData(
            int x, int y, int z,
            String dimension,
            SignType type,
            String ticker,
            int quantity,
            String itemId
    ) {}

    // ============================================================
    // 登録・解除
    // ============================================================

    /**
     * 看板を登録する
     */
    public static void registerSign(SignData data) {
        List<Map<String, Object>> signs = loadSignList();
        // 同じ座標の既存データを削除
        signs.removeIf(m -> matchesPosition(m, data.x, data.y, data.z, data.dimension));
        // 新データを追加
        Map<String, Object> entry = new LinkedHashMap<>();
        // Entries are stored as generic maps with the type saved by name; coordinates and quantity
        // are read back through toInt, so any Number type restores correctly.
        entry.put("x", data.x);
        entry.put("y", data.y);
        entry.put("z", data.z);
        entry.put("dimension", data.dimension);
        entry.put("type", data.type.name());
        entry.put("ticker", data.ticker);
        entry.put("quantity", data.quantity);
        // ticker and itemId may be null for types that do not use them, and toSignData turns a
        // null value back into null.
        entry.put("itemId", data.itemId);
        signs.add(entry);
        // The whole list is written back, replacing the previous stored value.
        saveSignList(signs);
    }

    /**
     * 看板の登録を解除する
     *
     * @return 削除できたらtrue
     */
    public static boolean unregisterSign(int x, int y, int z, String dimension) {
        List<Map<String, Object>> signs = loadSignList();
        boolean removed = signs.removeIf(m -> matchesPosition(m, x, y, z, dimension));
        // The list is written back only when something matched, so a miss leaves storage
        // untouched.
        if (removed) {
            saveSignList(signs);
        }
        return removed;
    }

    /**
     * 指定座標の看板データを取得する
     *
     * @return 見つかった場合はSignData、なければnull
     */
    public static SignData getSign(int x, int y, int z, String dimension) {
        List<Map<String, Object>> signs = loadSignList();
        for (Map<String, Object> m : signs) {
            // Only the first matching entry is returned. Since toSignData yields null for an
            // unreadable type, such an entry looks unregistered both here and in isRegistered.
            if (matchesPosition(m, x, y, z, dimension)) {
                return toSignData(m);
            }
        }
        return null;
    }

    /**
     * 指定座標の看板が登録済みかチェック
     */
    public static boolean isRegistered(int x, int y, int z, String dimension) {
        // Each call reloads and scans the full list; there is no cache.
        return getSign(x, y, z, dimension) != null;
    }

    // ============================================================
    // 全看板取得
    // ============================================================

    /**
     * 全登録看板を取得する
     */
    public static List<SignData> getAllSigns() {
        List<SignData> result = new ArrayList<>();
        for (Map<String, Object> m : loadSignList()) {
            SignData sd = toSignData(m);
            // Entries whose type no longer parses are left out of the result but stay in storage.
            if (sd != null) {
                result.add(sd);
            }
        }
        return result;
    }

    // ============================================================
    // 看板テキスト生成
    // ============================================================

    /**
     * 看板の4行テキストを生成する
     *
     * @param data 看板データ
     * @return Component配列（長さ4）
     */
    public static Component[] generateSignText(SignData data) {
        Component[] lines = new Component[4];
        // Every slot starts as an empty component, so all four indices are non-null even for lines
        // a case leaves blank.
        for (int i = 0; i < 4; i++) lines[i] = Component.literal("");

        switch (data.type) {
            case PRICE -> {
                StockDefinition def = StockDefinitionManager.get(data.ticker);
                // The price is read even when the definition is missing, and the name line then
                // falls back to empty text.
                int price = StockDatabase.getCurrentPrice(data.ticker);
                lines[0] = Component.literal("§1[StockWapi]");
                lines[1] = Component.literal("§l" + data.ticker);
                lines[2] = Component.literal("§6" + price + " KABU");
                String companyName = def != null ? def.name : "";
                lines[3] = Component.literal(companyName);
            }
            case LIST -> {
                lines[0] = Component.literal("§1[StockWapi]");
                lines[1] = Component.literal("§l=== 銘柄一覧 ===");
                lines[2] = Component.literal("右クリックで表示");
                lines[3] = Component.literal("");
            }
            case BUY -> {
                int price = StockDatabase.getCurrentPrice(data.ticker);
                lines[0] = Component.literal("§1[StockWapi] §a購入");
                lines[1] = Component.literal("§l" + data.ticker + " x" + data.quantity);
                lines[2] = Component.literal("§6現在: " + price + " KABU");
                lines[3] = Component.literal("右クリックで購入");
            }
            case SELL -> {
                int price = StockDatabase.getCurrentPrice(data.ticker);
                lines[0] = Component.literal("§1[StockWapi] §c売却");
                lines[1] = Component.literal("§l" + data.ticker + " x" + data.quantity);
                lines[2] = Component.literal("§6現在: " + price + " KABU");
                lines[3] = Component.literal("右クリックで売却");
            }
            case EXCHANGE -> {
                int rate = ExchangeRateManager.getRate(data.itemId);
                String shortName = getShortItemName(data.itemId);
                // The long cast keeps the product from overflowing int. For example, a rate of
                // 50,000,000 times 64 is 3,200,000,000, which is above the int maximum of
                // 2,147,483,647.
                long total = (long) rate * data.quantity;
                lines[0] = Component.literal("§1[StockWapi] §e換金");
                lines[1] = Component.literal("§l" + shortName + " x" + data.quantity);
                lines[2] = Component.literal("§6→ " + total + " KABU");
                lines[3] = Component.literal("右クリックで交換");
            }
            case BUYITEM -> {
                int rate = ExchangeRateManager.getRate(data.itemId);
                String shortName = getShortItemName(data.itemId);
                long total = (long) rate * data.quantity;
                lines[0] = Component.literal("§1[StockWapi] §a購入");
                lines[1] = Component.literal("§l" + shortName + " x" + data.quantity);
                lines[2] = Component.literal("§6← " + total + " KABU");
                lines[3] = Component.literal("右クリックで購入");
            }
            case NEWS -> {
                lines[0] = Component.literal("§1[StockWapi]");
                lines[1] = Component.literal("§l最新ニュース");
                lines[2] = Component.literal("右クリックで表示");
                lines[3] = Component.literal("");
            }
        }

        return lines;
    }

    // ============================================================
    // 看板テキスト更新
    // ============================================================

    /**
     * SignBlockEntityのテキストを更新する
     *
     * @param server サーバー
     * @param data   看板データ
     */
    public static void updateSignBlockEntity(MinecraftServer server, SignData data) {
        // ディメンションからServerLevelを取得
        ResourceLocation dimRL = ResourceLocation.tryParse(data.dimension);
        // An unparseable dimension string makes the update a silent no-op.
        if (dimRL == null) return;

        // Levels are scanned linearly for the one whose dimension equals the stored id; the return
        // below stops after that level whether or not a sign was there.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().equals(dimRL)) {
                BlockPos pos = new BlockPos(data.x, data.y, data.z);
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof SignBlockEntity sign) {
                    Component[] lines = generateSignText(data);
                    // 新しいSignTextを構築してセット
                    SignText newText = new SignText()
                            .setMessage(0, lines[0])
                            .setMessage(1, lines[1])
                            .setMessage(2, lines[2])
                            .setMessage(3, lines[3]);
                    // The true flag sets the front face of the sign.
                    sign.setText(newText, true);
                    sign.setChanged();
                    // クライアントに変更を通知
                    level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), 3);
                }
                return;
            }
        }
    }

    // ============================================================
    // 全看板更新
    // ============================================================

    /**
     * 全看板を更新する
     * ワールド内に存在しない看板は自動的に登録解除する
     *
     * @param server サーバー
     */
    public static void updateAllSigns(MinecraftServer server) {
        // Works on a snapshot, so unregistering inside this method does not disturb the loop.
        List<SignData> allSigns = getAllSigns();
        List<SignData> toRemove = new ArrayList<>();

        for (SignData data : allSigns) {
            ResourceLocation dimRL = ResourceLocation.tryParse(data.dimension);
            // Entries with an unparseable dimension cannot be located and are queued for removal.
            if (dimRL == null) {
                toRemove.add(data);
                continue;
            }

            boolean found = false;
            for (ServerLevel level : server.getAllLevels()) {
                if (level.dimension().location().equals(dimRL)) {
                    BlockPos pos = new BlockPos(data.x, data.y, data.z);
                    BlockEntity be = level.getBlockEntity(pos);
                    // found stays false when the level exists but the block there is no longer a
                    // sign, or when no level has this dimension; both cases are treated as
                    // orphans.
                    if (be instanceof SignBlockEntity) {
                        // updateSignBlockEntity repeats the level and block lookup and then writes
                        // the generated text.
                        updateSignBlockEntity(server, data);
                        found = true;
                    }
                    break;
                }
            }

            if (!found) {
                toRemove.add(data);
            }
        }

        // 存在しない看板を削除
        for (SignData removed : toRemove) {
            // Removal runs after the scan, and each call reloads and re-saves the stored list.
            unregisterSign(removed.x, removed.y, removed.z, removed.dimension);
            StockMarketMod.LOGGER.info("[Signs] Removed orphan sign at {},{},{} in {}",
                    removed.x, removed.y, removed.z, removed.dimension);
        }
    }

    // ============================================================
    // 内部ヘルパー
    // ============================================================

    /** 看板一覧をStockDatabaseから読み込み（防御的コピーで返す） */
    private static List<Map<String, Object>> loadSignList() {
        Object val = StockDatabase.getGlobal("signs");
        if (val instanceof List) {
            // Only the outer list is copied, and its elements are cast to maps without checks; the
            // maps themselves are shared with the stored value.
            return new ArrayList<>((List<Map<String, Object>>) val);
        }
        return new ArrayList<>();
    }

    /** 看板一覧をStockDatabaseに保存 */
    private static void saveSignList(List<Map<String, Object>> signs) {
        // The list object itself is handed to StockDatabase and becomes the stored value.
        StockDatabase.setGlobal("signs", signs);
    }

    /** 座標とディメンションが一致するかチェック */
    private static boolean matchesPosition(Map<String, Object> m, int x, int y, int z, String dimension) {
        // A missing or non-numeric coordinate reads as 0. The dimension is compared with
        // Objects.equals, so a null on either side does not throw.
        return toInt(m.get("x")) == x
                && toInt(m.get("y")) == y
                && toInt(m.get("z")) == z
                && Objects.equals(m.get("dimension"), dimension);
    }

    /** MapからSignDataに変換 */
    private static SignData toSignData(Map<String, Object> m) {
        // A missing type becomes the string "null", which fromString rejects, so the entry
        // converts to null.
        SignType type = SignType.fromString(String.valueOf(m.get("type")));
        if (type == null) return null;
        return new SignData(
                toInt(m.get("x")),
                toInt(m.get("y")),
                toInt(m.get("z")),
                String.valueOf(m.get("dimension")),
                type,
                m.get("ticker") != null ? String.valueOf(m.get("ticker")) : null,
                toInt(m.get("quantity")),
                m.get("itemId") != null ? String.valueOf(m.get("itemId")) : null
        );
    }

    /** int変換ヘルパー */
    private static int toInt(Object o) {
        // Any Number is truncated to int, for example 12.0 gives 12; anything else, including
        // null, becomes 0.
        if (o instanceof Number) return ((Number) o).intValue();
        return 0;
    }

    /** アイテムIDから短い表示名を取得（"minecraft:iron_ingot" → "iron_ingot"） */
    private static String getShortItemName(String itemId) {
        if (itemId == null) return "???";
        int colonIdx = itemId.indexOf(':');
        // Only the text after the first colon is kept, so "a:b:c" gives "b:c", and an id without a
        // colon is returned as is.
        return colonIdx >= 0 ? itemId.substring(colonIdx + 1) : itemId;
    }
}
