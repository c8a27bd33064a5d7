package com.lorleza.geek.sdk.location;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Shop categories whose fences may be left on location alone; every category is allowed unless
 * it is listed in excluded.
 */
public final class CategoryManager {
    private static final CategoryManager instance = new CategoryManager();
    private final Set<Integer> excluded = new CopyOnWriteArraySet<>();

    public static CategoryManager getInstance() {
        return instance;
    }

    public boolean isAllowed(int categoryId) {
        return !excluded.contains(categoryId);
    }
}
