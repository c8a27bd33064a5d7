package com.lorleza.geek.sdk.model;

/**
 * 网络信息
 */
public final class NetworkInfo2 {
    /**
     * 类型
     */
    public int type;

    /**
     * 名称
     */
    public String name;

    /**
     * 值
     */
    public String value;
}
