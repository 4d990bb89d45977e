/*
 * Generates a fictional company's description through the AI core API, but only when the stored
 * description is missing, empty or still looks like raw JSON. The prompt is built from the world
 * and language settings plus the stock's name, ticker, market type and initial price. The reply
 * arrives off the server thread, so the parse and the database write are posted back to the server
 * with server.execute. On failure a fixed placeholder is stored instead. parseResponse strips
 * invisible characters and code fences, takes a text value from an embedded JSON object if there
 * is one, and otherwise returns the text without its surrounding quotes.
 */
package com.dalrozo.stock_wapi.market;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrozo.aidbwapi_core.api.AiCoreAPI;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinition;

import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AiCompanyDescGenerator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 企業の説明がまだない場合にAI経由で生成し、DBに保存します。
     */
    public static void generateAndSaveDescription(StockDefinition def, MinecraftServer server) {
        // すでに生成済み（JSON形式でない説明文）ならスキップ
        String currentDesc = StockDatabase.getCompanyDescription(def.ticker);
        // A stored value that starts with "{" counts as an unparsed reply and is regenerated, as
        // are null and empty values.
        if (currentDesc != null && !currentDesc.isEmpty() && !currentDesc.trim().startsWith("{")) {
            return;
        }

        String prompt = buildPrompt(def);

        // requestAI completes on another thread, so the database write is handed to the server
        // thread.
        AiCoreAPI.getInstance().requestAI(prompt).thenAccept(response -> {
            server.execute(() -> {
                String desc = parseResponse(response);
                StockDatabase.setCompanyDescription(def.ticker, desc);
                LOGGER.info("[StockWapi] {} の企業説明を生成・保存しました。", def.ticker);
            });
        }).exceptionally(ex -> {
            LOGGER.error("[StockWapi] {} の企業説明生成に失敗しました: ", def.ticker, ex);
            // The placeholder does not start with "{", so later calls skip this ticker instead of
            // retrying.
            server.execute(() -> {
                StockDatabase.setCompanyDescription(def.ticker, "現在、企業説明は取得できません。");
            });
            return null;
        });
    }

    private static String buildPrompt(StockDefinition def) {
        StringBuilder sb = new StringBuilder();
        sb.append("あなたはMinecraft世界の架空企業の広報担当 AIです。\n");
        sb.append("以下の設定に基づき、この企業の魅力的な事業内容や背景設定を 150文字程度 で生成してください。\n\n");

        sb.append("【設定】\n");
        sb.append("世界観: ").append(StockConfig.WORLD_SETTING.get()).append("\n");
        sb.append("言語: ").append(StockConfig.NEWS_LANGUAGE.get()).append("\n");
        
        sb.append("【企業情報】\n");
        sb.append("企業名 (ティッカー): ").append(def.name).append(" (").append(def.ticker).append(")\n");
        sb.append("市場タイプ: ").append(def.marketType).append("\n");
        sb.append("デフォルト価格: ").append(def.initialPrice).append(" KABU\n\n");

        sb.append("【出力形式】\n");
        sb.append("説明文（テキスト）のみを出力してください。\n");

        return sb.toString();
    }

    private static String parseResponse(String response) {
        // This message is stored as the description, so a blank reply still marks the company as
        // done.
        if (response == null || response.isBlank()) return "企業説明を取得できませんでした。";

        // --- BOM および不可視文字（制御文字）の除去 ---
        String sanitized = response
                .replace("\uFEFF", "") // BOM
                .replaceAll("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F\\x7F]", "") // 不可視文字
                .replace("　", " ") // 全角スペースを半角に
                .trim();

        // Markdownコードブロックを除去し、JSONオブジェクトが含まれていれば説明文のキーを探す
        String cleanText = sanitized.replaceAll("```json", "").replaceAll("```", "").trim();
        // For example, `Sure: {"description":"A mining firm"}` gives a substring from the first
        // "{" to the last "}", which is then parsed.
        int start = cleanText.indexOf('{');
        int end = cleanText.lastIndexOf('}');
        if (start >= 0 && end > start) {
            // A parse error or JSON that is not an object is swallowed here, and the whole cleaned
            // text is used as the description below.
            try {
                String jsonStr = cleanText.substring(start, end + 1);
                JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
                // Keys are tried in this order, and the first one holding a primitive is returned.
                for (String key : new String[]{"description", "content", "text", "news"}) {
                    if (json.has(key) && json.get(key).isJsonPrimitive()) {
                        return json.get(key).getAsString().trim();
                    }
                }
            } catch (Exception ignored) {}
        }

        // 先頭・末尾のダブルクォートを除去して返す
        return cleanText.replaceAll("^\"|\"$", "").trim();
    }
}
