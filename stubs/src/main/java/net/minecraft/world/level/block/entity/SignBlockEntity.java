// Stand-in for Minecraft's SignBlockEntity: a sign block with the text on its front.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    /** Only the front face is kept; the mod writes no other. */
    public void setText(SignText text, boolean isFrontText) {
        if (isFrontText) frontText = text;
    }

    public SignText getFrontText() {
        return frontText;
    }
}
