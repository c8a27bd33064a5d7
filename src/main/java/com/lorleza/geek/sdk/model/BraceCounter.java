/*
 * Holds a text (null becomes empty) with its cached length, a last character, a depth counter and
 * two lists of positions for open and close braces.
 */
package com.lorleza.geek.sdk.model;

import java.util.ArrayList;
import java.util.List;

public final class BraceCounter {
    public char lastChar;
    public int depth;
    public List<Integer> openPositions;
    public List<Integer> closePositions;
    public String text;
    public int length;

    {
        // The initializer runs before the constructor body, so every instance starts at depth 1
        // with both lists empty.
        this.depth = 1;
        this.openPositions = new ArrayList<>();
        this.closePositions = new ArrayList<>();
    }

    public BraceCounter(String value) {
        this.text = null != value ? value : "";
        this.length = this.text.length();
    }
}
