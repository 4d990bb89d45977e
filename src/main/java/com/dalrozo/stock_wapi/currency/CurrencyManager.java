/*
 * Keeps player KABU balances through StockDatabase and swaps items for KABU at the rates held by
 * ExchangeRateManager. addBalance does every balance change here and clamps the result to
 * 0..2,000,000,000. Both exchange methods first pass through exchangeableItem, then check items or
 * funds, and only then change the inventory and balance. Each refusal is reported to the player
 * here. Totals are worked in long, so rate times count cannot wrap before the checks.
 */
package com.dalrozo.stock_wapi.currency;

import com.dalrozo.stock_wapi.StockMarketMod;
import com.dalrozo.stock_wapi.command.CommandUtils;
import com.dalrozo.stock_wapi.market.StockDatabase;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 所持金（KABU）管理とアイテム交換
 * ※所持金は0〜20億KABUの範囲に収める（Long演算）
 */
public class CurrencyManager {

    // 所持金の上限（20億KABU）
    private static final long MAX_BALANCE = 2000000000L;

    public static int getBalance(UUID playerId) {
        return StockDatabase.getPlayerBalance(playerId);
    }

    public static boolean hasBalance(UUID playerId, int amount) {
        return getBalance(playerId) >= amount;
    }

    /**
     * A negative delta deducts. The result is kept within 0 and MAX_BALANCE.
     */
    public static void addBalance(UUID playerId, int delta) {
        // The balance is widened to long before adding, so 1,999,997,000 + 5,000 becomes
        // 2,000,002,000 instead of wrapping negative; it is then clamped to 2,000,000,000.
        long newBalance = (long) getBalance(playerId) + delta;
        // The clamp runs before the cast, so the value always fits an int. A deduction larger than
        // the balance leaves 0, not a debt.
        StockDatabase.setPlayerBalance(playerId, (int) Math.max(0, Math.min(MAX_BALANCE, newBalance)));
    }

    /**
     * アイテム→KABU換金
     * The sign path ignores the result, so the outcome is told to the player here.
     * @return 受け取ったKABU、失敗時は-1
     */
    public static int exchangeItemToKabu(ServerPlayer player, String itemId, int count) {
        Item item = exchangeableItem(player, itemId);
        if (item == null) return -1;
        Inventory inventory = player.getInventory();
        // countItem adds up matching stacks across slots, so 64 and 6 diamonds count as 70.
        int held = inventory.countItem(item);
        if (held < count) {
            player.sendSystemMessage(CommandUtils.error(String.format("アイテムが不足しています: %s (必要: %d / 所持: %d)", itemId, count, held)));
            return -1;
        }
        // For example, a rate of 100 times a count of 65 gives a total of 6,500.
        long total = (long) ExchangeRateManager.getRate(itemId) * count;
        UUID playerId = player.getUUID();
        // This is checked before any item is taken. With a balance of 1,999,999,950, one diamond
        // at 100 would pass the cap, so nothing changes.
        if (getBalance(playerId) + total > MAX_BALANCE) {
            player.sendSystemMessage(CommandUtils.error("換金後の所持金が20億KABUの上限を超えてしまいます。"));
            return -1;
        }

        // 必要数だけインベントリから取り除く
        int remaining = count;
        // Matching stacks are shrunk from the lowest slot up until count items are gone. Taking 65
        // from stacks of 64 and 6 leaves 0 and 5.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // The cap check above kept balance plus total at or below 2,000,000,000, so total fits an
        // int here.
        addBalance(playerId, (int) total);

        player.sendSystemMessage(CommandUtils.success(String.format("%s x%d を %d KABU に換金しました。", itemId, count, total)));
        StockMarketMod.LOGGER.info("[Exchange] {} exchanged {} x{} for {} KABU", player.getName().getString(), itemId, count, total);
        return (int) total;
    }

    /**
     * KABU→アイテム購入
     * The command path sends no failure message, so the reason for a refusal is told here.
     * @return 消費したKABU、失敗時は-1
     */
    public static int exchangeKabuToItem(ServerPlayer player, String itemId, int count) {
        Item item = exchangeableItem(player, itemId);
        if (item == null) return -1;
        // This path has no cap check, since the balance only falls here.
        long cost = (long) ExchangeRateManager.getRate(itemId) * count;
        UUID playerId = player.getUUID();
        // This comparison is done in long, so a cost beyond the int range is refused instead of
        // wrapping.
        if (getBalance(playerId) < cost) {
            player.sendSystemMessage(CommandUtils.error(String.format("KABUが不足しています (必要: %d KABU)", cost)));
            return -1;
        }

        // At this point cost is no more than the balance, so the cast to int keeps its value.
        addBalance(playerId, (int) -cost);
        // 入りきらない分は足元にドロップ
        player.getInventory().placeItemBackInInventory(new ItemStack(item, count));

        StockMarketMod.LOGGER.info("[Exchange] {} bought {} x{} for {} KABU", player.getName().getString(), itemId, count, cost);
        return (int) cost;
    }

    /**
     * The item to exchange: it needs a rate and a real item id. Null after telling the player which
     * is missing.
     */
    private static Item exchangeableItem(ServerPlayer player, String itemId) {
        // The rate is checked first, so an item with no rate reports the missing rate even if its
        // id is also unknown.
        if (ExchangeRateManager.getRate(itemId) <= 0) {
            player.sendSystemMessage(CommandUtils.error("交換レートが設定されていないアイテムです: " + itemId));
            return null;
        }
        // tryParse gives null for an id it cannot parse. A bare id such as diamond resolves under
        // the minecraft namespace, which is how the test's diamond rate finds the item.
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) {
            player.sendSystemMessage(CommandUtils.error("存在しないアイテムIDです: " + itemId));
        }
        return item;
    }
}
