/*
 * Lists each outcome a trade can end in, pairing each with the Japanese chat message that
 * TradeManager shows when a check fails; only SUCCESS counts as success.
 */
package com.dalrozo.stock_wapi.market;

/**
 * 取引結果を表す列挙型
 */
public enum TradeResult {
    SUCCESS("取引が成功しました"),
    MARKET_PAUSED("市場は現在更新中です。しばらくお待ちください"),
    INVALID_TICKER("指定された銘柄が存在しません"),
    INSUFFICIENT_BALANCE("KABUが不足しています"),
    INSUFFICIENT_HOLDINGS("保有株数が不足しています"),
    SHORT_SELLING_DISABLED("空売りは許可されていません"),
    BELOW_MIN_TRADE_UNIT("最低取引単位を下回っています"),
    EXCEEDS_MAX_TRADE_AMOUNT("1回の最大取引数量を超えています"),
    EXCEEDS_MAX_HOLDING("保有上限を超えています"),
    PRICE_NOT_SET("この銘柄の価格がまだ設定されていません"),
    EXCEEDS_MAX_KABU_LIMIT("1回の取引額が20億KABUを超えています。数量を減らして分けて取引してください"),
    BALANCE_LIMIT_REACHED("売却後の所持金が20億KABUの上限を超えてしまいます。KABUを消費してから売却してください");

    private final String message;

    TradeResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 成功かどうか判定
     */
    public boolean isSuccess() {
        // An identity comparison is enough because each enum constant exists only once.
        return this == SUCCESS;
    }
}
