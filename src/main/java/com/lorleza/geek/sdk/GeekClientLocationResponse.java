/*
 * Callback contract with one method for a successfully submitted position and one for a failed
 * one.
 */
package com.lorleza.geek.sdk;

public interface GeekClientLocationResponse {

    /**
     * 成功提交位置
     */
    void onLocationSucceed(double latitude, double longitude);

    /**
     * 提交位置失败
     */
    void onLocationFailed();
}
