/*
 * Declares the mod's COMMON config values on one shared builder and builds SPEC from them. Static
 * initialisers run top to bottom, so each define call adds its entry before SPEC is built. The
 * TOML sections therefore follow the field order. Code reads and sets values through these handles
 * at runtime, as AdminCommandsTest does with COMMAND_PERMISSION_LEVEL.
 */
package com.dalrozo.stock_wapi.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * COMMON config (config/stock_wapi-common.toml). Percentages are whole percents; a trade limit of
 * zero or less turns that limit off.
 */
public class StockConfig {
    /**
     * Every field initialiser below defines its entry on this one builder, which is why it has to
     * be declared first.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ===== AI =====
    public static final ModConfigSpec.ConfigValue<String> WORLD_SETTING = BUILDER
            .comment("AIがニュースと企業説明を書くときの世界観")
            .define("worldSetting", "剣と魔法と採掘のブロックの世界");
    public static final ModConfigSpec.ConfigValue<String> NEWS_LANGUAGE = BUILDER
            .comment("AIが書くニュースと企業説明の言語")
            .define("newsLanguage", "日本語");
    /**
     * One N bounds both ends of the sentiment range. With the default 10, an AI sentiment of 99 is
     * held at 10, as MarketCycleTest expects.
     */
    public static final ModConfigSpec.IntValue SENTIMENT_SCORE_RANGE = BUILDER
            .comment("市場心理スコアの範囲 (-N から +N)")
            .defineInRange("sentimentScoreRange", 10, 1, 100);

    // ===== コマンド =====
    public static final ModConfigSpec.IntValue COMMAND_PERMISSION_LEVEL = BUILDER
            .comment("/stockwapi admin に必要な権限レベル")
            .defineInRange("commandPermissionLevel", 2, 0, 4);

    // ===== 定期更新 =====
    public static final ModConfigSpec.BooleanValue TRADING_PAUSED_ON_UPDATE = BUILDER
            .comment("価格更新中は取引を停止する")
            .define("tradingPausedOnUpdate", true);
    /**
     * The range runs from 1 to 1440 updates a day, so at the top of the range an update falls once
     * a minute.
     */
    public static final ModConfigSpec.IntValue UPDATES_PER_DAY = BUILDER
            .comment("1日（実時間）あたりの価格更新回数")
            .defineInRange("updatesPerDay", 24, 1, 1440);
    /**
     * With the default 10, a price of 1,200 may move by at most 120 in one update.
     */
    public static final ModConfigSpec.IntValue MAX_PRICE_CHANGE_PERCENT = BUILDER
            .comment("1回の更新での最大価格変動率（%）")
            .defineInRange("maxPriceChangePercent", 10, 1, 100);
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING = BUILDER
            .comment("価格計算の内訳をデバッグログに出す")
            .define("debugLogging", false);

    // ===== 取引 =====
    public static final ModConfigSpec.IntValue BUY_FEE_PERCENT = BUILDER
            .comment("買い手数料（%）")
            .defineInRange("buyFeePercent", 1, 0, 100);
    public static final ModConfigSpec.IntValue SELL_FEE_PERCENT = BUILDER
            .comment("売り手数料（%）")
            .defineInRange("sellFeePercent", 1, 0, 100);
    public static final ModConfigSpec.BooleanValue FEE_TO_ADMIN_ACCOUNT = BUILDER
            .comment("手数料を管理口座（手数料プール）に入れる")
            .define("feeToAdminAccount", true);
    public static final ModConfigSpec.IntValue MIN_TRADE_UNIT = BUILDER
            .comment("最低取引単位（株）")
            .defineInRange("minTradeUnit", 1, 0, Integer.MAX_VALUE);
    /**
     * The range takes every int, including negatives, because zero or less is the off switch, not
     * an error. The same holds for the holding limit below.
     */
    public static final ModConfigSpec.IntValue MAX_TRADE_AMOUNT = BUILDER
            .comment("1回の最大取引数量（株、0以下で無制限）")
            .defineInRange("maxTradeAmount", 10000, Integer.MIN_VALUE, Integer.MAX_VALUE);
    public static final ModConfigSpec.IntValue MAX_HOLDING_PER_PLAYER = BUILDER
            .comment("1銘柄あたりの保有上限（株、0以下で無制限）")
            .defineInRange("maxHoldingPerPlayer", 100000, Integer.MIN_VALUE, Integer.MAX_VALUE);

    /**
     * This must stay after every define, because an entry defined after build() would not be part
     * of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();
}
