package com.lorleza.geek.sdk.thread;

import com.lorleza.geek.sdk.model.CellEntry;

import java.util.List;

public final class CollectionUtil {
    /**
     * True when both lists hold the same cells (CellEntry.equals), in any order.
     */
    public static boolean isSameCells(List<CellEntry> cells1, List<CellEntry> cells2) {
        if (cells1 == null || cells2 == null) {
            return cells1 == cells2;
        }
        return cells1.size() == cells2.size() && cells1.containsAll(cells2) && cells2.containsAll(cells1);
    }
}
