// Stand-in for Minecraft's BlockState: carries nothing, since no client is told of block updates.
package net.minecraft.world.level.block.state;

public class BlockState {
}
