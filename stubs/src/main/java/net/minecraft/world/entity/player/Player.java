// Stand-in for Minecraft's Player: name, offline-mode UUID, permission level, inventory and the block it looks at.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Player {
    private final Level level;
    private final String name;
    private final UUID uuid;
    private final int permissionLevel;
    private final Inventory inventory = new Inventory(this);
    private BlockPos lookingAt;

    protected Player(Level level, String name, int permissionLevel) {
        this.level = level;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissionLevel = permissionLevel;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public Level level() {
        return level;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void sendSystemMessage(Component message) {
    }

    public void lookAt(BlockPos pos) {
        lookingAt = pos;
    }

    /** Hits the block the player looks at, if there is one there; reach is not modelled. */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        // partialTicks and hitFluids are ignored as well; Minecraft uses them to place the eye and
        // to stop on fluids.
        boolean hit = lookingAt != null && level.getBlockEntity(lookingAt) != null;
        return new BlockHitResult(hit ? HitResult.Type.BLOCK : HitResult.Type.MISS, lookingAt);
    }
}
