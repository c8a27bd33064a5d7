/*
 * Looks up a fence buffer value for category codes in the JSON table Config.FENCE_BUFFERS, whose
 * entries are [category, buffer] pairs. Both methods scan the table in order and return the buffer
 * of the first entry whose category appears in the input, so table order decides when several
 * match. Null means empty input, no match, or a parse failure, which is logged.
 */
package com.lorleza.geek.sdk.thread;

import com.lorleza.geek.sdk.config.Config;

import java.util.List;

import org.json.JSONArray;

/**
 * 围栏缓冲距离工具
 *
 */
public final class FenceBufferUtil {

    /**
     * For example, with the table [[3,50],[7,200]] and the input [7,3], the entry for 3 is found
     * first and 50 is returned.
     */
    public static Integer findBufferByCategory(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        try {
            JSONArray entries = new JSONArray(Config.FENCE_BUFFERS);
            if (entries.length() == 0) {
                return null;
            }
            for (int i = 0; i < entries.length(); i++) {
                // A non-array entry gives null here, and the resulting exception ends the whole
                // lookup in the catch instead of skipping that entry.
                JSONArray entry = entries.optJSONArray(i);
                if (list.contains(entry.optInt(0))) {
                    return entry.optInt(1);
                }
            }
            return null;
        } catch (Exception e) {
            SdkLog.logException("getFenceBufferByCategory", e);
            return null;
        }
    }

    /**
     * Same lookup for JSON input. optInt reads non-numeric items as 0, so such items can match a
     * category-0 entry.
     */
    public static Integer findBufferByCategoryArray(JSONArray categories) {
        if (categories == null || categories.length() == 0) {
            return null;
        }
        try {
            JSONArray entries = new JSONArray(Config.FENCE_BUFFERS);
            if (entries.length() == 0) {
                return null;
            }
            for (int i = 0; i < entries.length(); i++) {
                JSONArray entry = entries.optJSONArray(i);
                int category = entry.optInt(0);
                for (int j = 0; j < categories.length(); j++) {
                    if (category == categories.optInt(j)) {
                        return entry.optInt(1);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            SdkLog.logException("getFenceBufferByCategory", e);
            return null;
        }
    }
}
