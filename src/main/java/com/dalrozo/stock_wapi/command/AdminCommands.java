/*
 * Builds the operator-only "admin" branch of the stock command and implements its handlers, each
 * returning 1 on success and 0 on failure as Brigadier expects. The required permission level is
 * read from StockConfig each time the command source is checked. Stock handlers keep
 * StockDefinitionManager and StockDatabase in step: adding writes the definition and then the
 * initial price, and removing first pays holders out through CurrencyManager before deleting both.
 * Pause and resume toggle the paused flag in StockDatabase and also stop or restart
 * MarketUpdateScheduler. Rate handlers go through ExchangeRateManager. Sign handlers ray-trace the
 * player's view and register or unregister the targeted block with StockSignManager.
 */
package com.dalrozo.stock_wapi.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.config.StockConfig;
import com.dalrozo.stock_wapi.config.StockDefinition;
import com.dalrozo.stock_wapi.config.StockDefinitionManager;
import com.dalrozo.stock_wapi.currency.CurrencyManager;
import com.dalrozo.stock_wapi.currency.ExchangeRateManager;
import com.dalrozo.stock_wapi.market.AiCompanyDescGenerator;
import com.dalrozo.stock_wapi.market.MarketUpdateScheduler;
import com.dalrozo.stock_wapi.market.StockDatabase;
import com.dalrozo.stock_wapi.sign.StockSignManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class AdminCommands {

    /**
     * The sign branch attaches setSign at three depths, so "sign <type>", "sign <type> <arg1>" and
     * "sign <type> <arg1> <arg2>" all run the same handler, which then reads absent arguments
     * defensively. Remove demands an executor UUID as a guard against accidental deletion.
     */
    public static void buildInto(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("admin")
                .requires(source -> source.hasPermission(StockConfig.COMMAND_PERMISSION_LEVEL.get())) // 設定された権限レベル以上のみ
                .then(Commands.literal("add")
                        .then(Commands.argument("ticker", StringArgumentType.word())
                                .then(Commands.argument("name", StringArgumentType.string())
                                        .then(Commands.argument("initialPrice", IntegerArgumentType.integer(1))
                                                .executes(AdminCommands::addStock)))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("ticker", StringArgumentType.word())
                                .suggests((context, builder) -> CommandUtils.suggestTickers(builder))
                                .then(Commands.argument("executorUUID", UuidArgument.uuid())
                                        .executes(AdminCommands::removeStock))))
                .then(Commands.literal("pause")
                        .executes(AdminCommands::pauseMarket))
                .then(Commands.literal("resume")
                        .executes(AdminCommands::resumeMarket))
                .then(Commands.literal("balance")
                        .executes(AdminCommands::showPoolBalance))
                .then(Commands.literal("setrate")
                        .then(Commands.argument("item", StringArgumentType.string())
                                .then(Commands.argument("kabuRate", IntegerArgumentType.integer(1))
                                        .executes(AdminCommands::setRate))))
                .then(Commands.literal("removerate")
                        .then(Commands.argument("item", StringArgumentType.string())
                                .suggests((context, builder) -> CommandUtils.suggestExchangeItems(builder))
                                .executes(AdminCommands::removeRate)))
                .then(Commands.literal("listrates")
                        .executes(AdminCommands::listRates))
                .then(Commands.literal("sign")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .then(Commands.argument("arg1", StringArgumentType.string())
                                        .then(Commands.argument("arg2", IntegerArgumentType.integer(1))
                                                .executes(AdminCommands::setSign))
                                        .executes(AdminCommands::setSign))
                                .executes(AdminCommands::setSign)))
                .then(Commands.literal("unsign")
                        .executes(AdminCommands::unsetSign))
        );
    }

    private static int addStock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The ticker is upper-cased before every lookup, so "abc" and "ABC" name the same stock.
        String ticker = StringArgumentType.getString(context, "ticker").toUpperCase();
        String name = StringArgumentType.getString(context, "name");
        int initialPrice = IntegerArgumentType.getInteger(context, "initialPrice");

        // The duplicate check happens here because addOrUpdate would otherwise overwrite an
        // existing definition.
        if (StockDefinitionManager.get(ticker) != null) {
            source.sendFailure(CommandUtils.error("既に登録されているティッカーです: " + ticker));
            return 0;
        }

        // Only the ticker, name and initial price come from the command; the remaining parameters
        // are fixed defaults, and the success message tells operators to tune them in the JSON
        // config.
        StockDefinition def = new StockDefinition(
                ticker,
                name,
                initialPrice,
                0.05,
                0.50,
                "neutral",
                "stable",
                100,
                1000000,
                0.30,
                0.0,
                0.05,
                ""
        );

        // A false result is reported to the user as a ticker-format error. The price is written to
        // the database only after the definition is accepted, so a rejected ticker leaves no price
        // behind.
        if (StockDefinitionManager.addOrUpdate(def)) {
            // DBにも初期価格を設定
            StockDatabase.setCurrentPrice(ticker, initialPrice);

            // Passing true to sendSuccess also broadcasts the message to other operators and the
            // log; the hint line uses false and reaches only the sender.
            source.sendSuccess(() -> CommandUtils.success("銘柄を登録しました: " + ticker + " (" + name + ")"), true);
            source.sendSuccess(() -> CommandUtils.success("※詳細なパラメータは設定ファイル(JSON)から変更可能です。"), false);

            // 企業説明の自動生成リクエスト
            AiCompanyDescGenerator.generateAndSaveDescription(def, source.getServer());
            source.sendSuccess(() -> CommandUtils.info("[" + ticker + "] 企業説明の自動生成リクエストを送信しました。"), true);
            return 1;
        } else {
            source.sendFailure(CommandUtils.error("銘柄の登録に失敗しました。ティッカーは3文字の英大文字である必要があります。"));
            return 0;
        }
    }

    private static int removeStock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String ticker = StringArgumentType.getString(context, "ticker").toUpperCase();
        UUID providedUuid = UuidArgument.getUuid(context, "executorUUID");

        // プレイヤーからの実行時はUUIDの一致を必須とする
        if (source.isPlayer()) {
            // Only player sources must match the UUID to their own. The console or a command block
            // passes any syntactically valid UUID.
            if (!source.getPlayer().getUUID().equals(providedUuid)) {
                source.sendFailure(CommandUtils.error("誤削除防止: 実行者自身のUUIDを入力してください。"));
                source.sendFailure(CommandUtils.error("あなたのUUID: " + source.getPlayer().getUUID()));
                return 0;
            }
        }

        StockDefinition def = StockDefinitionManager.get(ticker);
        if (def == null) {
            source.sendFailure(CommandUtils.error("指定された銘柄が存在しません: " + ticker));
            return 0;
        }

        // --- 強制清算(Forced Liquidation)処理 ---
        int currentPrice = StockDatabase.getCurrentPrice(ticker);
        // Every player known to the database is scanned, and only those with a positive holding in
        // this ticker are liquidated at the current price.
        List<UUID> allPlayers = StockDatabase.getAllPlayerIds();
        
        int affectedPlayers = 0;
        long totalRefund = 0;

        for (UUID pid : allPlayers) {
            int holdings = StockDatabase.getHoldings(pid, ticker);
            if (holdings > 0) {
                long refund = (long) holdings * currentPrice;
                
                // [重要] 既存の極限制限 (2,000,000,000) を尊重しつつ、オーバーフロー・上限超過による永続的な資産消失を検知する。
                // int型のレンジ内に収める必要があるが、API制限(2e9)を下回るように制御。
                int currentBal = CurrencyManager.getBalance(pid);
                // Refunds are capped so that a balance never exceeds 2,000,000,000, which still
                // fits in an int. For example, 10 shares at 300,000,000 give a refund of
                // 3,000,000,000. With a balance of 500,000,000 the room is 1,500,000,000, so that
                // amount is credited and 1,500,000,000 is truncated.
                long cap = 2_000_000_000L;
                long actualRefund = Math.min(refund, cap - currentBal);
                // If the balance is already above the cap, the room is negative, so it is clamped
                // to zero and the whole refund counts as truncated.
                if (actualRefund < 0) actualRefund = 0;

                long truncated = refund - actualRefund; // 上限により欠けた資産

                // Truncation is logged for every affected player, whether or not they are online.
                // Only players who are online also get a chat notice.
                if (truncated > 0) {
                    // 補正（消滅）があったことを管理者に重要なログとして残す。
                    StockMarketMod.LOGGER.warn("[ForceLiquidation] Player {} lost {} KABU due to cap. Original refund: {}, Actual: {}, Balance before: {}", 
                        pid, truncated, refund, actualRefund, currentBal);
                    
                    // オンラインプレイヤーへのみチャットで通知
                    ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayer(pid);
                    // getPlayer returns null for offline UUIDs, so those players learn of the loss
                    // only through the server log.
                    if (onlinePlayer != null) {
                        onlinePlayer.sendSystemMessage(Component.literal(
                            "§c[StockWapi] 強制清算により " + truncated + " KABU が上限により切り捨てられました。管理者にお問い合わせください。"));
                    }
                }

                // 切り捨てられた差額 (truncated) は意図的に無視（清算＝消滅）
                CurrencyManager.addBalance(pid, (int) Math.min(actualRefund, cap));
                
                // 保有と平均単価をクリア
                StockDatabase.setHoldings(pid, ticker, 0);
                // Holdings and average price are reset to zero per player here, even though the
                // ticker's data is removed in bulk afterwards.
                StockDatabase.setAvgPrice(pid, ticker, 0);
                
                affectedPlayers++;
                // The summary total adds the uncapped refund, not the amount actually credited, so
                // after truncation it can exceed what players received.
                totalRefund += refund;
            }
        }

        // 最後に銘柄定義とDB上のティッカーデータを削除
        StockDefinitionManager.remove(ticker);
        // Removal happens only after the liquidation loop, so the price and holdings read above
        // still exist while payouts are computed.
        StockDatabase.removeTickerData(ticker);

        // Copies into final locals are needed because the sendSuccess supplier lambda can only
        // capture effectively final variables.
        final int finalAffectedPlayers = affectedPlayers;
        final long finalTotalRefund = totalRefund;
        source.sendSuccess(() -> CommandUtils.success(String.format(
            "銘柄 %s を削除しました。%d人のプレイヤーに総計 %d KABUを強制清算しました。", 
            ticker, finalAffectedPlayers, finalTotalRefund)), true);
        return 1;
    }

    private static int pauseMarket(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Setting the paused flag and stopping the scheduler together halts both trading and the
        // periodic price updates.
        StockDatabase.setMarketPaused(true);
        MarketUpdateScheduler.stop(); // タイマーのループもぶった斬る

        source.sendSuccess(() -> CommandUtils.success("市場の取引および定期更新を一時停止しました。再開するには /stockwapi admin resume を実行してください。"), true);
        return 1;
    }

    private static int resumeMarket(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        StockDatabase.setMarketPaused(false);
        
        // MinecraftServerオブジェクトが必要なのでサーバーを取得
        if (source.getServer() != null) {
            // Restarting requires the MinecraftServer instance, so the paused flag is cleared even
            // when the server lookup fails and only the scheduler start is skipped.
            MarketUpdateScheduler.start(source.getServer());
            source.sendSuccess(() -> CommandUtils.success("市場の取引および定期更新を再開しました。"), true);
            return 1;
        } else {
            source.sendFailure(CommandUtils.error("サーバーオブジェクトの取得に失敗しました。"));
            return 0;
        }
    }

    // 管理口座（手数料プール）残高表示コマンド
    private static int showPoolBalance(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // %,d in the message groups the pool balance with thousands separators; the value is a
        // long, unlike player balances.
        long poolBalance = StockDatabase.getAdminBalance();

        source.sendSuccess(() -> CommandUtils.info(String.format("現在の管理口座（手数料プール）残高: %,d KABU", poolBalance)), false);
        return 1;
    }

    private static int setRate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String itemId = StringArgumentType.getString(context, "item");
        int kabuRate = IntegerArgumentType.getInteger(context, "kabuRate");

        // kabuRate is at least 1 because the argument is declared with integer(1). The item string
        // is passed through without checking that the item exists.
        ExchangeRateManager.setRate(itemId, kabuRate);

        source.sendSuccess(() -> CommandUtils.success(String.format("交換レートを設定しました: %s = %d KABU",
                itemId, kabuRate)), true);
        return 1;
    }

    private static int removeRate(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String itemId = StringArgumentType.getString(context, "item");

        // Removal reports failure only when ExchangeRateManager says nothing was removed for that
        // id.
        boolean removed = ExchangeRateManager.removeRate(itemId);

        if (removed) {
            source.sendSuccess(() -> CommandUtils.success("交換レートを削除しました: " + itemId), true);
            return 1;
        } else {
            source.sendFailure(CommandUtils.error("登録されていないアイテムです: " + itemId));
            return 0;
        }
    }

    private static int listRates(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Map<String, Integer> rates = ExchangeRateManager.getAllRates();

        if (rates.isEmpty()) {
            source.sendSuccess(() -> CommandUtils.info("現在登録されている交換レートはありません。"), false);
        } else {
            source.sendSuccess(() -> CommandUtils.info("=== 交換レート一覧 ==="), false);
            // One chat line is sent per rate. id and rate are fresh locals on each iteration, so
            // each supplier lambda captures its own values.
            for (Map.Entry<String, Integer> entry : rates.entrySet()) {
                String id = entry.getKey();
                int rate = entry.getValue();
                source.sendSuccess(() -> Component.literal(String.format("§b%s§r = §e%d KABU§r", id, rate)), false);
            }
        }
        return 1;
    }

    private static int setSign(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!source.isPlayer()) {
            source.sendFailure(CommandUtils.error("プレイヤーのみ実行可能です。"));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        // Ray-traces up to 5 blocks from the player's eyes with partial tick 0 and ignores fluids.
        HitResult hit = player.pick(5.0, 0.0f, false); // 5ブロック以内の正面を見る

        // A miss still returns a HitResult of type MISS, so the type must be checked as well as
        // the instanceof.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(CommandUtils.error("看板ブロックを見てから実行してください。"));
            return 0;
        }

        BlockPos pos = blockHit.getBlockPos();
        BlockEntity be = player.level().getBlockEntity(pos);
        // A block hit alone is not enough; the block entity at that position must be a sign.
        if (!(be instanceof SignBlockEntity)) {
            source.sendFailure(CommandUtils.error("看板ブロックを見てから実行してください。"));
            return 0;
        }

        String typeStr = StringArgumentType.getString(context, "type");
        StockSignManager.SignType signType = StockSignManager.SignType.fromString(typeStr);

        if (signType == null) {
            source.sendFailure(CommandUtils.error("無効な看板タイプです。有効: price, list, buy, sell, exchange, buyitem, news"));
            return 0;
        }

        String arg1 = null;
        int arg2 = 0;
        // Brigadier throws IllegalArgumentException for arguments absent from the parsed path.
        // Catching it leaves arg1 null or arg2 at 0, and the switch below treats those as missing.
        try { arg1 = StringArgumentType.getString(context, "arg1"); } catch (Exception ignored) {}
        try { arg2 = IntegerArgumentType.getInteger(context, "arg2"); } catch (Exception ignored) {}

        String ticker = null;
        String itemId = null;
        int quantity = 0;

        // Types not matched here need no argument, so they keep ticker and itemId null and
        // quantity 0. PRICE uses only a ticker; BUY and SELL need a ticker and a positive
        // quantity; EXCHANGE and BUYITEM need an item id and a positive count.
        switch (signType) {
            case PRICE -> {
                if (arg1 == null) { source.sendFailure(CommandUtils.error("用法: sign price <ticker>")); return 0; }
                ticker = arg1.toUpperCase();
            }
            case BUY, SELL -> {
                if (arg1 == null || arg2 <= 0) { source.sendFailure(CommandUtils.error("用法: sign buy/sell <ticker> <quantity>")); return 0; }
                ticker = arg1.toUpperCase();
                quantity = arg2;
            }
            case EXCHANGE, BUYITEM -> {
                if (arg1 == null || arg2 <= 0) { source.sendFailure(CommandUtils.error("用法: sign exchange/buyitem <itemId> <count>")); return 0; }
                itemId = arg1;
                quantity = arg2;
            }
        }

        // The dimension id together with the x, y and z coordinates identifies the sign, and
        // unsetSign looks it up with the same key.
        String dimension = player.level().dimension().location().toString();
        StockSignManager.SignData data = new StockSignManager.SignData(
                pos.getX(), pos.getY(), pos.getZ(), dimension,
                signType, ticker, quantity, itemId
        );

        StockSignManager.registerSign(data);
        // Registration is stored first, then the sign block entity is refreshed right away rather
        // than waiting for a scheduled update.
        StockSignManager.updateSignBlockEntity(source.getServer(), data);

        source.sendSuccess(() -> CommandUtils.success("看板を登録しました: " + signType.name()), true);
        return 1;
    }

    private static int unsetSign(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!source.isPlayer()) {
            source.sendFailure(CommandUtils.error("プレイヤーのみ実行可能です。"));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        HitResult hit = player.pick(5.0, 0.0f, false);

        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(CommandUtils.error("看板ブロックを見てから実行してください。"));
            return 0;
        }

        BlockPos pos = blockHit.getBlockPos();
        String dimension = player.level().dimension().location().toString();

        // Unlike setSign, unregistering does not check that the block is still a sign, so an entry
        // can be removed even after its sign is gone.
        if (StockSignManager.unregisterSign(pos.getX(), pos.getY(), pos.getZ(), dimension)) {
            source.sendSuccess(() -> CommandUtils.success("看板の登録を解除しました。"), true);
            return 1;
        } else {
            source.sendFailure(CommandUtils.error("この看板は登録されていません。"));
            return 0;
        }
    }
}
