/*
 * Decides whether the device has moved between two scans. A MotionDetector is configured with the
 * threshold, the weight and both Wi-Fi lists, then asked isMoving. The cell lists matter only when
 * an update is requested.
 */
package com.lorleza.geek.sdk.model;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.CollectionUtil;
import com.lorleza.geek.sdk.thread.Logger;

import java.util.List;

/**
 * 位置匹配器
 */
public final class LocationMatcher {

    /**
     * 运动侦测器
     */
    private MotionDetector engine;

    /**
     * 匹配阈值
     */
    public double threshold = 0.8D;

    /**
     * 计算权重
     */
    private double weight;

    public LocationMatcher(double weight) {
        this.weight = weight;
        this.engine = new MotionDetector();
    }

    /**
     * 判断逻辑
     * 不需要更新时直接返回运动侦测的结果，否则：
     * 如果当前是运动的，则直接返回true，否则，继续下面的判断
     * 判断当前的基站是否和上一次一致，如果一致则直接返回为静止false
     * 否则返回为运动true
     */
    public synchronized boolean matchLocation(List<ScanSample> wifis1, List<CellEntry> cells1, List<ScanSample> wifis2, List<CellEntry> cells2, boolean isUpdateOrNot) {
        // The detector is reconfigured on every call. synchronized stops concurrent calls from
        // mixing one call's configure with another's isMoving. The public threshold is read here,
        // so a change takes effect on the next call.
        engine.configure(threshold, weight, wifis2, wifis1);
        boolean moving = engine.isMoving();
        if (isUpdateOrNot) {
            if (!moving && CollectionUtil.isSameCells(cells1, cells2)) {
                Logger.logResource(R.string.geek_sdk_log_975, new Object[0]);
                return false;
            }
        } else {
            return moving;
        }
        return true;
    }
}
