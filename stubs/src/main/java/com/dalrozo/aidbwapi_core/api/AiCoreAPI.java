// Stand-in for the core mod's API: per-category databases kept in memory, and an AI call answered from the file that -Daicore.reply names.
package com.dalrozo.aidbwapi_core.api;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class AiCoreAPI {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AiCoreAPI INSTANCE = new AiCoreAPI();

    private final Map<String, CategoryDatabaseHandle> categories = new ConcurrentHashMap<>();

    public static AiCoreAPI getInstance() {
        return INSTANCE;
    }

    public void registerCategory(String name) {
        categories.computeIfAbsent(name, n -> new CategoryDatabaseHandle());
        LOGGER.info("[AiCore] Category registered: {}", name);
    }

    /** Null until the category is registered. */
    public CategoryDatabaseHandle getCategoryDatabase(String name) {
        return categories.get(name);
    }

    /**
     * The language model behind this call is not here: the reply is the text of the file that the
     * system property aicore.reply names, read at each request, off the calling thread. Without
     * that file the request fails, as it would with the model unreachable.
     */
    public CompletableFuture<String> requestAI(String prompt) {
        return CompletableFuture.supplyAsync(() -> {
            String replyFile = System.getProperty("aicore.reply");
            if (replyFile == null) throw new CompletionException(new IllegalStateException("No AI is reachable: aicore.reply is not set"));
            try {
                return Files.readString(Path.of(replyFile));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
