/*
 * Receives new step counter totals and shake detections from SensorEventTask.
 */
package com.lorleza.geek.sdk.sensor.listener;

public interface StepListener {

    /**
     * 步数变化的回调
     * @param stepCount
     */
    public void onStepCountChanged(long stepCount);

    /**
     * 检测是手机是否被摇动
     */
    public void onShakeDetected();

}
