/*
 * Decides whether two scans of access points show movement. configure stores two sample lists and
 * the limits, then isMoving compares them by ssid and bssid. It builds a vector over the shared
 * bssids from each sample's channel value and takes the cosine of the two vectors. That value is
 * lowered when too large a share of access points is unshared, then compared with the threshold.
 * The two maps are working state for a single call and are cleared afterwards.
 */
package com.lorleza.geek.sdk.model;

import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MotionDetector {
    /**
     * Both lists stay null until configure runs, and isMoving reports moving in that case.
     */
    private List<ScanSample> firstSamples;
    private List<ScanSample> secondSamples;
    private double similarityThreshold;
    private double penaltyPercent;
    /**
     * Keyed by bssid in the order of the shared samples, so the values of the two maps line up
     * position by position.
     */
    private Map<String, Integer> firstCounts = new LinkedHashMap<>();
    private Map<String, Integer> secondCounts = new LinkedHashMap<>();

    /**
     * Keeps the samples of actual, in their order, whose ssid and bssid pair does not appear in
     * exclusions.
     */
    private static List<ScanSample> excludeSamples(List<ScanSample> exclusions, List<ScanSample> actual) {
        List<ScanSample> remaining = new ArrayList<>();
        for (ScanSample sample : actual) {
            if (!containsSample(exclusions, sample)) {
                remaining.add(sample);
            }
        }
        return remaining;
    }

    /**
     * A match needs both ssid and bssid to be equal. A null ssid or bssid on needle throws, and
     * isMoving catches that and reports moving.
     */
    private static boolean containsSample(List<ScanSample> haystack, ScanSample needle) {
        boolean found = false;
        for (ScanSample candidate : haystack) {
            if (needle.ssid.equals(candidate.ssid) && needle.bssid.equals(candidate.bssid)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Every shared bssid gets 0 in both maps first, so a bssid absent from one list still holds a
     * position there.
     */
    private void fillCounts(List<ScanSample> common) {
        for (ScanSample entry : common) {
            String bssid = entry.bssid;
            this.firstCounts.put(bssid, 0);
            this.secondCounts.put(bssid, 0);
        }
        copyCounts(this.firstSamples, this.firstCounts);
        copyCounts(this.secondSamples, this.secondCounts);
    }

    /**
     * Only keys already present are written, so unshared samples are ignored; when a bssid
     * repeats, the last sample's channel wins.
     */
    private static void copyCounts(List<ScanSample> samples, Map<String, Integer> targetMap) {
        for (ScanSample sample : samples) {
            ScanSample primary = sample;
            String key = primary.bssid;
            if (targetMap.containsKey(key)) {
                targetMap.put(key, primary.channel);
            }
        }
    }

    private static double magnitude(List<Integer> frame) {
        int sumSquares = 0;
        for (Integer value : frame) {
            sumSquares += value * value;
        }
        return Math.sqrt((double) sumSquares);
    }

    /**
     * Stops at the shorter list; here both lists come from maps with the same keys, so their
     * lengths match.
     */
    private static int dotProduct(List<Integer> left, List<Integer> right) {
        int i = 0;
        int length = Math.min(left.size(), right.size());
        for (int index = 0; index < length; index++) {
            i += left.get(index) * right.get(index);
        }
        return i;
    }

    /**
     * Stores the lists by reference. This must be called before isMoving.
     */
    public final void configure(double threshold, double penalty, List<ScanSample> firstList, List<ScanSample> secondList) {
        this.firstSamples = firstList;
        this.secondSamples = secondList;
        this.similarityThreshold = threshold;
        this.penaltyPercent = penalty;
    }

    // Cosine similarity of the per-BSSID values over the shared access points,
    // reduced when too many access points are not shared; below the threshold counts as moving.
    public final boolean isMoving() {
        boolean moving;
        moving = false;
        try {
            if (this.firstSamples == null || this.secondSamples == null) {
                Logger.logMessage("firstSampleList == null || secondSampleList == null 视为运动");
                return true;
            }
            int firstSize = this.firstSamples.size();
            int secondSize = this.secondSamples.size();
            if (firstSize == 0 || secondSize == 0) {
                Logger.logMessage("firstSampleSize == 0 || secondSampleSize == 0 视为运动");
                return true;
            }
            List<ScanSample> firstList2 = this.firstSamples;
            // Second-only samples plus all of the first list form the union.
            List<ScanSample> excludedFirst = excludeSamples(firstList2, this.secondSamples);
            excludedFirst.addAll(firstList2);
            List<ScanSample> excludedSecond = this.secondSamples;
            List<ScanSample> commonMatches = new ArrayList<>();
            for (ScanSample sample : firstList2) {
                if (containsSample(excludedSecond, sample)) {
                    commonMatches.add(sample);
                }
            }
            // The union minus the shared samples leaves those seen in only one scan.
            List<ScanSample> overlapOnly = excludeSamples(commonMatches, excludedFirst);
            int commonSize = commonMatches.size();
            int unionSize = excludedFirst.size();
            int exclusiveSize = overlapOnly.size();
            if (commonSize == 0) {
                Logger.logMessage("如果交集为0则视为运动");
                return true;
            }
            fillCounts(commonMatches);
            List<Integer> firstCountsList = new ArrayList<>(this.firstCounts.values());
            List<Integer> secondCountsList = new ArrayList<>(this.secondCounts.values());
            double firstNorm = magnitude(firstCountsList);
            double secondNorm = magnitude(secondCountsList);
            // Gives NaN when a vector is all zeros, as 0 divided by 0, and that case is treated as
            // moving.
            double similarity = dotProduct(firstCountsList, secondCountsList) / (firstNorm * secondNorm);
            if (Double.isNaN(similarity)) {
                Logger.logMessage("当计算结果异常时则视为运动");
                moving = true;
            } else {
                // With 4 unshared out of 10 the ratio is 40; with a penalty of 20 the overflow is
                // 20, so similarity is scaled by 0.9, and 0.95 becomes 0.855.
                double unionRatio = (exclusiveSize * 100.0) / ((double) unionSize);
                double overflow = unionRatio - this.penaltyPercent;
                if (overflow > 0.0) {
                    similarity = (100.0 - (overflow * 0.5)) / 100.0 * similarity;
                }
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_205, new Object[]{Double.valueOf(similarity)});
                Logger.logResource(R.string.geek_sdk_log_205, new Object[]{Double.valueOf(similarity)});
                // With a threshold of 0.9, a result of 0.855 counts as moving.
                moving = similarity < this.similarityThreshold;
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_809, new Object[]{Boolean.valueOf(moving)});
            }
        } catch (Throwable th) {
            // Any failure, including a null ssid or bssid in a sample, is reported as moving.
            moving = true;
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_810, new Object[]{Log.getStackTraceString(th)});
        } finally {
            // This also runs on the early returns, so the next call always starts with empty maps.
            reset();
        }
        return moving;
    }

    private void reset() {
        this.firstCounts.clear();
        this.secondCounts.clear();
    }
}
