package com.lorleza.geek.sdk.model;

/**
 * 基站统计信息
 */
public final class CellStat {
    /**
     * 信号
     */
    public int signal;

    /**
     * 时间戳
     */
    public long timestamp;

    /**
     * 错误次数
     */
    public int errors;

    /**
     * 扫描统计次数
     */
    public int count;

    /**
     * 异常hashcode
     */
    public int hash;
}
