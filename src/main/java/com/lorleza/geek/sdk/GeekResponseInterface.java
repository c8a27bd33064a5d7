/*
 * Callback contract that receives either an API key string or an error code with its exception.
 */
package com.lorleza.geek.sdk;

public interface GeekResponseInterface {

    /**
     * 接口 response
     */
    void onResponse(String apiKey);

    /**
     * 接口 error
     */
    void onError(int errorCode, final Exception exceptionMsg);
}
