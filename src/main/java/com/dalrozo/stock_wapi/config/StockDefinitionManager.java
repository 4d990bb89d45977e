/*
 * Holds the stock definitions in memory in file order and mirrors them to stocks.json under the
 * mod's config folder. load replaces the list from the file, and each change through addOrUpdate
 * or remove rewrites the whole file. Every public method is synchronized on the class, so a reader
 * never sees a half-done change. getAll returns a copy and getTickers an unmodifiable list, so
 * callers cannot change the list itself.
 */
package com.dalrozo.stock_wapi.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalrozo.stock_wapi.StockMarketMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Stock definitions, kept in definition order and saved as a JSON array in
 * config/stock_wapi/stocks.json. No file means no stocks.
 */
public class StockDefinitionManager {

    /**
     * Pretty printing writes one field per line in the saved JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<StockDefinition> DEFINITIONS = new ArrayList<>();

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(StockMarketMod.MODID).resolve("stocks.json");
    }

    public static synchronized void load() {
        // The list is cleared first, so a missing or unreadable file leaves no stocks rather than
        // the previous ones.
        DEFINITIONS.clear();
        if (!Files.exists(file())) return;
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            StockDefinition[] defs = GSON.fromJson(reader, StockDefinition[].class);
            // Gson returns null for an empty file, so an empty stocks.json loads as no stocks.
            if (defs != null) DEFINITIONS.addAll(Arrays.asList(defs));
        } catch (Exception e) {
            StockMarketMod.LOGGER.error("銘柄定義の読み込みに失敗しました: {}", file(), e);
        }
    }

    public static synchronized int size() {
        return DEFINITIONS.size();
    }

    public static synchronized List<StockDefinition> getAll() {
        return new ArrayList<>(DEFINITIONS);
    }

    public static synchronized List<String> getTickers() {
        return DEFINITIONS.stream().map(def -> def.ticker).toList();
    }

    public static synchronized StockDefinition get(String ticker) {
        // This is a linear search and returns null for an unknown ticker. Matching is exact, so a
        // lower-case ticker finds nothing here; callers must upper-case it first.
        return DEFINITIONS.stream().filter(def -> ticker.equals(def.ticker)).findFirst().orElse(null);
    }

    /**
     * Tickers are three upper-case letters A-Z; anything else is refused. An existing ticker is
     * replaced in place, a new one appended.
     */
    public static synchronized boolean addOrUpdate(StockDefinition def) {
        if (def.ticker == null || !def.ticker.matches("[A-Z]{3}")) return false;
        // For a new ticker, get returns null and indexOf gives -1, so the definition is appended.
        // An existing ticker is replaced at the old entry's position.
        int index = DEFINITIONS.indexOf(get(def.ticker));
        if (index >= 0) DEFINITIONS.set(index, def);
        else DEFINITIONS.add(def);
        // If the save fails, the failure is only logged. The in-memory list keeps the change and
        // true is still returned.
        save();
        return true;
    }

    public static synchronized void remove(String ticker) {
        // Removing an unknown ticker still rewrites the file, with the same contents.
        DEFINITIONS.removeIf(def -> ticker.equals(def.ticker));
        save();
    }

    private static void save() {
        try {
            // This creates config/stock_wapi on the first save, so adding works before any file
            // exists.
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(DEFINITIONS, writer);
            }
        } catch (Exception e) {
            StockMarketMod.LOGGER.error("銘柄定義の保存に失敗しました: {}", file(), e);
        }
    }
}
