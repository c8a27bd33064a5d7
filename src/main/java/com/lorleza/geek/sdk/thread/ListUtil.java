package com.lorleza.geek.sdk.thread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ListUtil {
    /**
     * The value that occurs most often; on a tie the one seen first. Null for a null or empty list.
     */
    public static Integer mostFrequent(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        Map<Integer, Integer> counts = new HashMap<>();
        Integer best = null;
        int bestCount = 0;
        for (Integer value : list) {
            int count = counts.containsKey(value) ? counts.get(value) + 1 : 1;
            counts.put(value, count);
            if (count > bestCount) {
                best = value;
                bestCount = count;
            }
        }
        return best;
    }
}
