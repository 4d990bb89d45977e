// Stand-in for Minecraft's player Inventory: 36 slots of stacks of up to 64.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    private final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public int countItem(Item item) {
        return items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Fills matching stacks and empty slots in slot order; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        // One pass in slot order, every item capped at 64; Minecraft fills matching stacks first,
        // uses each item's own cap and spawns leftovers as entities.
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            int moved = Math.min(stack.getCount(), ItemStack.MAX_STACK_SIZE - (held.isEmpty() ? 0 : held.getCount()));
            if (held.isEmpty()) items.set(slot, new ItemStack(stack.getItem(), moved));
            else if (held.is(stack.getItem())) held.grow(moved);
            else continue;
            stack.shrink(moved);
        }
        if (!stack.isEmpty()) {
            player.sendSystemMessage(Component.literal("(" + stack.getCount() + " x " + stack.getItem() + " dropped on the ground)"));
        }
    }
}
