/*
 * Keeps item-to-KABU rates in insertion order and mirrors them to exchange_rates.json. load
 * replaces the map from the file, and setRate and removeRate rewrite the whole file after each
 * change. Every public method is synchronized on the class, and getAllRates hands out a copy, so
 * callers cannot alter the map.
 */
package com.dalrozo.stock_wapi.currency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalrozo.stock_wapi.StockMarketMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * KABU per item, keyed by the item id as the admin typed it, saved as JSON in
 * config/stock_wapi/exchange_rates.json on every change.
 */
public class ExchangeRateManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Rates keep the order they were first set, which is also the order they are listed and saved.
     * Setting an existing key again keeps its place.
     */
    private static final Map<String, Integer> RATES = new LinkedHashMap<>();

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(StockMarketMod.MODID).resolve("exchange_rates.json");
    }

    public static synchronized void load() {
        // The map is cleared first, so a missing or unreadable file leaves no rates.
        RATES.clear();
        if (!Files.exists(file())) return;
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            Map<String, Integer> rates = GSON.fromJson(reader, new TypeToken<Map<String, Integer>>() {}.getType());
            if (rates != null) RATES.putAll(rates);
        } catch (Exception e) {
            StockMarketMod.LOGGER.error("交換レートの読み込みに失敗しました: {}", file(), e);
        }
    }

    public static synchronized Map<String, Integer> getAllRates() {
        return new LinkedHashMap<>(RATES);
    }

    /** 0 when the item has no rate. */
    public static synchronized int getRate(String itemId) {
        // Keys are matched exactly as typed, so diamond and minecraft:diamond are separate
        // entries.
        return RATES.getOrDefault(itemId, 0);
    }

    public static synchronized void setRate(String itemId, int rate) {
        // No range check is made here. A rate of zero or less is stored, but CurrencyManager
        // treats it the same as no rate.
        RATES.put(itemId, rate);
        save();
    }

    public static synchronized boolean removeRate(String itemId) {
        // When the key was absent, this returns false without saving; the command then reports an
        // unregistered item.
        if (RATES.remove(itemId) == null) return false;
        save();
        return true;
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(RATES, writer);
            }
        } catch (Exception e) {
            StockMarketMod.LOGGER.error("交換レートの保存に失敗しました: {}", file(), e);
        }
    }
}
