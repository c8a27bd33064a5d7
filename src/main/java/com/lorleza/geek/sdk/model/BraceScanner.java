/*
 * Finds spans of balanced curly-brace objects in a string, skipping braces that sit inside
 * double-quoted text. The scanner keeps its cursor and previous character between calls, so each
 * call to nextObjectSpan resumes where the last one stopped. Quote state and brace lists are reset
 * at the start of every call.
 */
package com.lorleza.geek.sdk.model;

import java.util.ArrayList;
import java.util.List;

public final class BraceScanner {
    private char previousChar;
    private char currentChar;
    public String text;
    public int start;
    public int end;
    private int cursor;
    private List<Integer> openBraces = new ArrayList<>();
    private List<Integer> closeBraces = new ArrayList<>();

    public BraceScanner(String value) {
        this.text = null != value ? value : "";
        this.start = 0;
        // end is inclusive, so an empty or null text gives -1 and nextObjectSpan returns null at
        // once.
        this.end = this.text.length() - 1;
        this.cursor = this.start;
    }

    public BraceScanner(String value, int startIndex, int endIndex) {
        this.text = null != value ? value : "";
        // Both bounds are inclusive, and an out-of-range bound throws. A start after end is
        // accepted but yields no span.
        if (startIndex < 0 || endIndex >= this.text.length()) {
            throw new RuntimeException("Index out of bounds");
        }
        this.start = startIndex;
        this.end = endIndex;
        this.cursor = this.start;
    }

    // Scans from the cursor for balanced braces outside string literals; returns
    // {first open brace, index after last close brace} once maxObjects are closed, or null.
    public final int[] nextObjectSpan(int maxObjects) {
        // Tri-state quote flag: null means no quote seen yet, then each unescaped quote flips it;
        // null and FALSE both count as outside a string.
        Boolean isInString = null;
        this.openBraces.clear();
        this.closeBraces.clear();
        int objectsFound = 0;
        int idx = this.cursor;
        while (idx <= this.end) {
            this.cursor = idx;
            this.currentChar = this.text.charAt(idx);
            // A quote directly after a backslash does not toggle string state.
            if (this.currentChar == '\"' && this.previousChar != '\\') {
                isInString = null == isInString ? Boolean.TRUE : 
                    (isInString == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE);
            }
            if (null == isInString || isInString == Boolean.FALSE) {
                if (this.currentChar == '{') {
                    this.openBraces.add(idx);
                } else if (this.currentChar == '}') {
                    this.closeBraces.add(idx);
                    // Equal counts mean every brace opened so far is closed. For "{a}{b}" with
                    // maxObjects 2, the close at 2 gives 1/1 and cursor 3, and the close at 5
                    // gives 2/2 and returns {0, 6}; with maxObjects 1 it returns {0, 3}.
                    if (this.openBraces.size() == this.closeBraces.size()) {
                        this.cursor++;
                        objectsFound++;
                        // The call also returns once the cursor reaches end, even with fewer
                        // objects than asked. With maxObjects of 0 or less, that is the only way
                        // out.
                        if (objectsFound == maxObjects || this.cursor >= this.end) {
                            return new int[]{this.openBraces.get(0), 
                                this.closeBraces.get(this.closeBraces.size() - 1) + 1};
                        }
                    }
                }
            }
            this.previousChar = this.currentChar;
            idx++;
        }
        // Reached when the text runs out first. A close brace before any open one keeps the counts
        // unequal for the rest of the call.
        return null;
    }
}
