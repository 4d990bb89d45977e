/*
 * Computes each stock's next price once per update cycle. It adds five separate deltas (random
 * noise, trend, net player demand, market sentiment and a rebound near the price floor), caps the
 * total to a configured percentage of the current price, then clamps the result into the stock's
 * min/max range. updateAllPrices drives the cycle: it reads every definition and the average
 * volume of earlier cycles from StockDatabase, then stores a new price and history entry per
 * ticker. After that it records this cycle's volume, clears demand, bumps the update counter and
 * stamps the time. Demand is cleared only after the loop, so every trade since the previous cycle
 * feeds this cycle's prices.
 */
package com.dalrozo.stock_wapi.market;

import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;

import java.util.List;
import java.util.Random;

public class PriceEngine {

    /**
     * One shared unseeded generator serves both the noise delta and the trend reroll, so runs are
     * not reproducible.
     */
    private static final Random RANDOM = new Random();

    public static int calculateNewPrice(StockDefinition def, int currentPrice,
                                        int demandBuy, int demandSell,
                                        int sentimentScore, double avgVolume) {
        // Each delta is computed independently from the same currentPrice and summed, so their
        // effects add rather than compound within one cycle.
        double randomDelta = calcRandomDelta(def, currentPrice);
        double trendDelta = calcTrendDelta(def, currentPrice);
        double demandDelta = calcDemandDelta(def, currentPrice, demandBuy, demandSell, avgVolume);
        double sentimentDelta = calcSentimentDelta(def, currentPrice, sentimentScore);
        double reboundDelta = calcRebound(def, currentPrice);

        double totalDelta = randomDelta + trendDelta + demandDelta + sentimentDelta + reboundDelta;

        // 最大変動上限制限
        int maxChangePercent = StockConfig.MAX_PRICE_CHANGE_PERCENT.get();
        // Integer division would give 0 for cheap stocks (price 5 at 10% gives 0), so the cap is
        // raised to at least 1 to keep low prices able to move.
        int maxChange = Math.max(1, currentPrice * maxChangePercent / 100);
        totalDelta = Math.max(-maxChange, Math.min(maxChange, totalDelta));

        // The cast truncates toward zero, so any total between -1 and 1 (for example 0.9 or -0.9)
        // leaves the price unchanged. Worked example: price 1000 with a 10% cap gives maxChange
        // 100, and a total of 150 is cut to 100, giving 1100 before the min/max clamp.
        int newPrice = currentPrice + (int) totalDelta;

        // 価格下限/上限で制限
        newPrice = Math.max(def.minPrice, Math.min(def.maxPrice, newPrice));

        if (StockConfig.DEBUG_LOGGING.get()) {
            StockMarketMod.LOGGER.debug(
                "[PriceEngine] {} | price={} rand={} trend={} demand={} ai={} rebound={} total={} → {}",
                def.ticker, currentPrice,
                (int)randomDelta, (int)trendDelta, (int)demandDelta,
                (int)sentimentDelta, (int)reboundDelta, (int)totalDelta, newPrice
            );
        }
        return newPrice;
    }

    public static void updateAllPrices(int sentimentScore) {
        List<StockDefinition> stocks = StockDefinitionManager.getAll();
        // Read before this cycle's volume is appended, so the demand scaling compares against
        // previous cycles only.
        double avgVolume = StockDatabase.getAvgVolume();
        int totalCycleVolume = 0;

        for (StockDefinition def : stocks) {
            int currentPrice = StockDatabase.getCurrentPrice(def.ticker);
            // A price of 0 or less means the ticker has never been priced (getCurrentPrice returns
            // 0 when absent). It is seeded with initialPrice and skipped this cycle, so its demand
            // is not counted in cycle volume and is wiped by resetDemand below.
            if (currentPrice <= 0) {
                currentPrice = def.initialPrice;
                StockDatabase.setCurrentPrice(def.ticker, currentPrice);
                StockDatabase.addPriceHistory(def.ticker, currentPrice);
                continue;
            }

            // 8%の確率でトレンドを再抽出
            if (RANDOM.nextDouble() < 0.08) {
                String[] trends = {"bullish", "bearish", "neutral"};
                String newTrend = trends[RANDOM.nextInt(trends.length)];
                StockDatabase.setCurrentTrend(def.ticker, newTrend);
            }

            int demandBuy = StockDatabase.getDemandBuy(def.ticker);
            int demandSell = StockDatabase.getDemandSell(def.ticker);
            totalCycleVolume += demandBuy + demandSell;

            int newPrice = calculateNewPrice(def, currentPrice, demandBuy, demandSell, sentimentScore, avgVolume);
            StockDatabase.setCurrentPrice(def.ticker, newPrice);
            StockDatabase.addPriceHistory(def.ticker, newPrice);
        }

        // Volume must be recorded and demand reset only after every ticker has read its demand;
        // otherwise later tickers would see zero demand.
        StockDatabase.addVolumeHistory(totalCycleVolume);
        StockDatabase.resetDemand();
        StockDatabase.incrementUpdateCounter();
        StockDatabase.setLastUpdateTime(System.currentTimeMillis());

        StockMarketMod.LOGGER.info("[PriceEngine] Updated {} stocks. Cycle volume: {}", stocks.size(), totalCycleVolume);
    }

    private static double calcRandomDelta(StockDefinition def, int currentPrice) {
        // Uniform value in [-1, 1), scaled by volatility and damped by stability. Example: price
        // 1000, volatility 0.05, stability 0.4 gives a swing of up to ±30.
        double random = (RANDOM.nextDouble() * 2.0) - 1.0;
        double delta = currentPrice * def.volatility * random;
        delta *= (1.0 - def.stability);
        return delta;
    }

    private static double calcTrendDelta(StockDefinition def, int currentPrice) {
        String currentTrend = StockDatabase.getCurrentTrend(def.ticker);
        // The stored trend wins; otherwise the definition's trend is used, then "neutral". Any
        // unrecognised string falls to the default branch and adds nothing.
        if (currentTrend == null) currentTrend = def.trend != null ? def.trend : "neutral";

        double trendFactor;
        switch (currentTrend) {
            case "bullish" -> trendFactor = 0.01;
            case "bearish" -> trendFactor = -0.01;
            default -> trendFactor = 0.0;
        }

        // 仕手株（volatile）はトレンドが2倍の効果
        if ("volatile".equals(def.marketType)) {
            trendFactor *= 2.0;
        }
        // Bullish adds 1% of the price per cycle and bearish subtracts 1%, or 2% for the volatile
        // market type.
        return currentPrice * trendFactor;
    }

    private static double calcDemandDelta(StockDefinition def, int currentPrice,
                                          int demandBuy, int demandSell, double avgVolume) {
        int netDemand = demandBuy - demandSell;
        if (netDemand == 0) return 0.0;
        
        // Demand is scaled logarithmically against the average volume. Example: net 99 against
        // average 999 gives 2 / 3 ≈ 0.667, so price 1000 with tradeImpactFactor 0.03 rises by 20.
        // Math.max(1.0, ...) keeps the divisor at 1 or more when the average is below 9 or zero,
        // which avoids dividing by zero.
        double logNet = Math.log10(1.0 + Math.abs(netDemand));
        double logAvg = Math.log10(1.0 + avgVolume);
        double adaptiveFactor = logNet / Math.max(1.0, logAvg);
        
        return currentPrice * def.tradeImpactFactor * Math.signum(netDemand) * adaptiveFactor;
    }

    private static double calcSentimentDelta(StockDefinition def, int currentPrice, int sentimentScore) {
        if (sentimentScore == 0) return 0.0;
        int range = StockConfig.SENTIMENT_SCORE_RANGE.get();
        if (range == 0) return 0.0;
        // Scores beyond ±range are clamped, then normalised to [-1, 1]. Example: range 100 and
        // score 150 give 1.0, so price 1000 with aiImpactFactor 0.02 adds 20. A zero range returns
        // early to avoid dividing by zero.
        int clamped = Math.max(-range, Math.min(range, sentimentScore));
        double normalized = (double) clamped / range;
        return currentPrice * def.aiImpactFactor * normalized;
    }

    private static double calcRebound(StockDefinition def, int currentPrice) {
        // Without a gap between initialPrice and minPrice the ratio's denominator would be zero or
        // negative, so no rebound applies.
        if (def.initialPrice <= def.minPrice) return 0.0;
        double proximityRatio = (double) (currentPrice - def.minPrice) / (def.initialPrice - def.minPrice);
        // The rebound applies only in the lowest 20% of the band between minPrice and
        // initialPrice, and it fades linearly from full strength at minPrice to zero at the 20%
        // mark. Example: min 100, initial 1100, price 150 gives a ratio of 0.05 and a force of
        // 0.75 × reboundStrength.
        if (proximityRatio < 0.2) {
            double reboundForce = def.reboundStrength * (1.0 - proximityRatio / 0.2);
            return currentPrice * reboundForce;
        }
        return 0.0;
    }
}
