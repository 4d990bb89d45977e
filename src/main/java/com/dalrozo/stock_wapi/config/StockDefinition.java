package com.dalrozo.stock_wapi.config;

/**
 * One stock as written in config/stock_wapi/stocks.json; Gson fills the fields by name. The
 * factors scale the price moves that PriceEngine adds each cycle: trades, AI sentiment and the
 * rebound near minPrice. description is free text for the file and is not read by the code.
 */
public class StockDefinition {
    /**
     * Tickers added through StockDefinitionManager.addOrUpdate are three letters A-Z, but load
     * takes whatever the file holds.
     */
    public String ticker;
    public String name;
    public int initialPrice;
    public double volatility;
    public double stability;
    public String trend;
    public String marketType;
    /**
     * MarketCycleTest checks every cycle that the price stays within minPrice and maxPrice.
     */
    public int minPrice;
    public int maxPrice;
    public double tradeImpactFactor;
    public double aiImpactFactor;
    public double reboundStrength;
    public String description;

    /**
     * Parameters follow field order. Gson matches JSON keys to field names, so renaming a field
     * breaks existing stocks.json files.
     */
    public StockDefinition(String ticker, String name, int initialPrice, double volatility, double stability,
                           String trend, String marketType, int minPrice, int maxPrice,
                           double tradeImpactFactor, double aiImpactFactor, double reboundStrength,
                           String description) {
        this.ticker = ticker;
        this.name = name;
        this.initialPrice = initialPrice;
        this.volatility = volatility;
        this.stability = stability;
        this.trend = trend;
        this.marketType = marketType;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.tradeImpactFactor = tradeImpactFactor;
        this.aiImpactFactor = aiImpactFactor;
        this.reboundStrength = reboundStrength;
        this.description = description;
    }
}
