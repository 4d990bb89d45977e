/*
 * Asks the AI core for a short market news line and a whole-market sentiment score. The prompt
 * lists the world settings, the allowed score range and every defined stock's current price. The
 * reply is cleaned and the outer JSON object is cut out, then "news" and "sentiment" are read,
 * with the score clamped to the configured range. Request errors, parse exceptions and malformed
 * replies each become a result with tagged or fixed text and a score of 0. Because of this,
 * callers get a completed AiNewsResult rather than an exception.
 */
package com.dalrozo.stock_wapi.market;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrozo.aidbwapi_core.api.AiCoreAPI;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AiNewsGenerator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * news is the line shown to players and stored, and sentiment is what the price update
     * receives.
     */
    public record AiNewsResult(String news, int sentiment) {}

    /**
     * AI APIに推論を依頼し、ニュースと心理スコアを生成する。
     */
    public static CompletableFuture<AiNewsResult> generateMarketNews() {
        String prompt = buildPrompt();

        // handle sees either a response or an exception, and both paths return a result, so errors
        // do not reach the caller's chain as exceptions.
        return AiCoreAPI.getInstance().requestAI(prompt).handle((response, ex) -> {
            if (ex != null) {
                LOGGER.error("[StockWapi] AIによる市場ニュースの生成に失敗しました: ", ex);
                return createFallback();
            }
            try {
                return parseResponse(response);
            } catch (Exception e) {
                LOGGER.error("[StockWapi] AIレスポンスのパースに失敗しました。レスポンス: {}", response, e);
                return createFallback();
            }
        });
    }

    private static String buildPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("あなたはMinecraft世界の証券アナリストです。以下の市場データから、世界観に合わせた短文ニュースと市場全体の心理スコアを生成してください。\n\n");
        
        sb.append("【設定】\n");
        sb.append("世界観: ").append(StockConfig.WORLD_SETTING.get()).append("\n");
        sb.append("言語: ").append(StockConfig.NEWS_LANGUAGE.get()).append("\n");
        // The range is read again in parseResponse for clamping, so a config change between the
        // two reads clamps to the newer value.
        int range = StockConfig.SENTIMENT_SCORE_RANGE.get();
        sb.append("スコア範囲: -").append(range).append("（超弱気） から +").append(range).append("（超強気） の整数\n\n");

        sb.append("【現在の市場データ】\n");
        List<StockDefinition> allStocks = StockDefinitionManager.getAll();
        for (StockDefinition def : allStocks) {
            // Prices are read when the prompt is built, on whatever thread calls
            // generateMarketNews.
            int currentPrice = StockDatabase.getCurrentPrice(def.ticker);
            sb.append("- ").append(def.name).append(" (").append(def.ticker).append(") : 現在価格 ").append(currentPrice).append(" KABU\n");
        }

        sb.append("\n【出力形式】\n");
        // The reply is not trusted to obey this, and parseResponse strips fences anyway.
        sb.append("必ず以下のJSONフォーマットのみを出力してください（Markdownの ```json 等は含めないでください）。\n");
        sb.append("{\n");
        sb.append("  \"news\": \"ニュース文\",\n");
        sb.append("  \"sentiment\": スコア\n");
        sb.append("}\n");

        return sb.toString();
    }

    private static AiNewsResult parseResponse(String response) {
        if (response == null || response.isBlank()) {
            // An empty reply gives a neutral score of 0, so prices move on technical factors only.
            return new AiNewsResult("【通信異常】AIからの応答が空でした", 0);
        }

        // --- BOM および不可視文字（制御文字）の除去 ---
        String sanitizedResponse = response
                .replace("\uFEFF", "") // BOM
                .replaceAll("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F\\x7F]", "") // 不可視文字
                .replace("　", " "); // 全角スペースを半角に

        String logText = sanitizedResponse.trim();
        // Only the log copy is cut down: a 450-character reply logs its first 300 characters plus
        // the suffix, while parsing uses the full text.
        if (logText.length() > 300) {
            logText = logText.substring(0, 300) + "... (truncated)";
        }
        LOGGER.info("[StockWapi] Raw AI Response: {}", logText);

        String cleanJson = sanitizedResponse.replaceAll("```json", "").replaceAll("```", "").trim();
        
        // JSONオブジェクト部分のみを抽出 (最初の{から最後の}まで)
        int startIdx = cleanJson.indexOf('{');
        int endIdx = cleanJson.lastIndexOf('}');
        // Without a valid brace pair, the text is kept whole and the parse below decides whether
        // it is usable.
        if (startIdx >= 0 && endIdx > startIdx) {
            cleanJson = cleanJson.substring(startIdx, endIdx + 1);
        }

        try {
            JsonElement parsedElement = JsonParser.parseString(cleanJson);
            // A bare JSON string or number parses but is not an object, so it is sent to the catch
            // and gets the format-error text.
            if (parsedElement == null || !parsedElement.isJsonObject()) {
                throw new IllegalStateException("Response is not a JSON Object");
            }
            
            JsonObject json = parsedElement.getAsJsonObject();

            String news;
            // Only a JSON string is accepted, so a number or object under "news" takes the
            // key-error branch.
            if (json.has("news") && json.get("news").isJsonPrimitive() && json.get("news").getAsJsonPrimitive().isString()) {
                // 文字列として取得し、改行を空白に置き換える
                news = json.get("news").getAsString();
                news = news.replaceAll("[\\r\\n]+", " ").trim();
            } else {
                // For example, {"headline":"x"} becomes "【キー異常】" plus the raw JSON, cut to 60
                // characters plus "...".
                news = "【キー異常】" + cleanJson.replaceAll("[\\r\\n]+", " ");
                if (news.length() > 60) news = news.substring(0, 60) + "...";
            }

            int sentiment = 0;
            // A missing or non-numeric sentiment stays 0.
            if (json.has("sentiment") && json.get("sentiment").isJsonPrimitive() && json.get("sentiment").getAsJsonPrimitive().isNumber()) {
                sentiment = json.get("sentiment").getAsInt();
            }

            int range = StockConfig.SENTIMENT_SCORE_RANGE.get();
            // With a range of 5, a score of 8 clamps to 5 and -9 clamps to -5.
            sentiment = Math.max(-range, Math.min(range, sentiment));

            return new AiNewsResult(news, sentiment);
            
        } catch (Exception e) {
            LOGGER.warn("[StockWapi] JSON parse failed or invalid format.", e);
            
            // フォールバック：JSON形式でない場合はそのまま文字列として出す（不可視文字は除去済み）
            String fallbackNews = "【形式異常】" + sanitizedResponse.replaceAll("[\\r\\n]+", " ").trim();
            if (fallbackNews.length() > 60) fallbackNews = fallbackNews.substring(0, 60) + "...";
            
            return new AiNewsResult(fallbackNews, 0);
        }
    }

    private static AiNewsResult createFallback() {
        // A score of 0 keeps the price update neutral when there is no usable news.
        return new AiNewsResult("通信障害によりAI市場ニュースの取得に失敗しました。市場はテクニカルな要因のみで動いています。", 0);
    }
}
