/*
 * Mutable state for one scan round, with public fields and no methods. pendingScans, scanHistory
 * and timestamps start as empty lists. neighbours and currentScan start null, so readers must
 * check those two before use.
 */
package com.lorleza.geek.sdk.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 用于保存每轮扫描的信息
 */
public final class ScanState {
    public long lastTime;

    /**
     * 开始时间戳
     */
    public long startTime;

    public int status;

    public long expireTime;

    public boolean usable;

    /**
     * 待处理的扫描数据
     */
    public LinkedList<ScanSample> pendingScans = new LinkedList<>();

    /**
     * 历史扫描数据
     */
    public List<List<ScanSample>> scanHistory = new ArrayList<>();
    public List<CellEntry> neighbours;

    public int apCount;

    public ScanSample currentScan;

    public int cellCount;

    public int level;
    public boolean wifiChanged;

    /**
     * 是否完成本轮采集
     */
    public boolean finished;
    public int maxRetry;

    /**
     * 当前重试次数
     */
    public int retryCount;

    /**
     * 时间戳列表
     */
    public List<Long> timestamps = new ArrayList<>();
}
