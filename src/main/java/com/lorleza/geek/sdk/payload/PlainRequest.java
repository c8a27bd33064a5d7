/*
 * Sends the body unchanged, adds no headers, and passes the raw response text to onSuccess after
 * logging it.
 */
package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.AuxLog;

import okhttp3.Request;

public final class PlainRequest extends BaseRequest {
    @Override
    protected final String encryptBody(String src) {
        return src;
    }

    @Override
    protected final String decryptBody(String encrypted) {
        return encrypted;
    }

    @Override
    protected final void addHeaders(Request.Builder builder) {

    }

    @Override
    protected final void handleResponse(String responseStr, BaseRequest.RequestCallback callback) {
        try {
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_50, responseStr);
            if (callback != null) {
                callback.onSuccess(responseStr);
            }
        } catch (Throwable throwable) {
            // Also catches exceptions thrown by onSuccess, so the callback can receive onSuccess
            // and then onFailure with code 200.
            throwable.printStackTrace();
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_52, throwable.getMessage());
            if (callback != null) {
                callback.onFailure(throwable, 200);
            }
        }
    }
}
