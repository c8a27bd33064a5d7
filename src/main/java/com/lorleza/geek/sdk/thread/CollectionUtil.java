package com.lorleza.geek.sdk.thread;

import com.lorleza.geek.sdk.model.CellInfo2;

import java.util.List;

public final class CollectionUtil {
    /**
     * True when both lists hold the same cells (CellInfo2.equals), in any order.
     */
    public static boolean isSameCells(List<CellInfo2> cells1, List<CellInfo2> cells2) {
        if (cells1 == null || cells2 == null) {
            return cells1 == cells2;
        }
        return cells1.size() == cells2.size() && cells1.containsAll(cells2) && cells2.containsAll(cells1);
    }
}
