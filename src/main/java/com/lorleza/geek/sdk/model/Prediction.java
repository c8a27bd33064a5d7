/*
 * Pairs a numeric score with a list of feature strings.
 */
package com.lorleza.geek.sdk.model;

import java.util.List;

public final class Prediction {
    public double score;
    public List<String> features;
}
