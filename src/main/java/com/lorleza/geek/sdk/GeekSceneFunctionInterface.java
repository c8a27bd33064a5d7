/*
 * Contract the app implements to report hotspot state and an integer scene-function status.
 */
package com.lorleza.geek.sdk;

public interface GeekSceneFunctionInterface {

    /**
     * 热点是否打开
     */
    boolean isHotspotOpen();

    /**
     * 场景方法状态
     */
    int sceneFunctionStatus();

}
