// Stand-in for Minecraft's Registry: entries looked up by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Optional;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries;

    public Registry(Map<ResourceLocation, T> entries) {
        this.entries = entries;
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(entries.get(id));
    }
}
