// Stand-in for Minecraft's BuiltInRegistries: a short list of vanilla items; any other id is no item.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Stream.of(
                    "diamond", "emerald", "iron_ingot", "gold_ingot", "copper_ingot", "coal", "redstone",
                    "lapis_lazuli", "netherite_ingot", "wheat", "bread", "cobblestone", "oak_log", "oak_sign")
            .map(path -> ResourceLocation.tryParse("minecraft:" + path))
            .collect(Collectors.toMap(Function.identity(), Item::new)));
}
