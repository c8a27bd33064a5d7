/*
 * Groups the samples of one scan batch with a start and end time, a scene id, a sample count and
 * an accumulated duration.
 */
package com.lorleza.geek.sdk.model;

import java.util.List;

public final class ScanBatch {
    {
        // accumulatedMillis starts at 0 and is not touched by the constructor.
        this.accumulatedMillis = 0L;
    }

    public long startTime;
    public long endTime;
    public String sceneId;
    public int sampleCount;
    public long accumulatedMillis;
    public List<ScanSample> samples;

    public ScanBatch(long startTime, String sceneId, int sampleCount, List<ScanSample> samples, long duration) {
        this.startTime = startTime;
        this.sceneId = sceneId;
        this.sampleCount = sampleCount;
        this.samples = samples;
        // The fifth argument, named duration, is stored as endTime.
        this.endTime = duration;
    }
}
