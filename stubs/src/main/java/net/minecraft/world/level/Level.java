// Stand-in for Minecraft's Level: the overworld's block entities; other blocks are not modelled.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.tryParse("minecraft:overworld"));

    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    @Override
    public boolean isClientSide() {
        return false;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /**
     * Drops only the block entity; Minecraft also clears the block itself.
     */
    public void removeBlock(BlockPos pos, boolean isMoving) {
        blockEntities.remove(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        return new BlockState();
    }

    /**
     * Does nothing; Minecraft sends the change to nearby clients.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
