/*
 * Request variant whose body hooks encrypt and decrypt with CryptoUtils CBC and whose reply
 * handler logs the plain text before handing it on.
 */
package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.AuxLog;

import okhttp3.Request;

/**
 * Body and reply are encrypted with the protocol key (CBC); the decrypted reply goes to the callback.
 */
public final class ApiRequest extends BaseRequest {
    @Override
    protected final String encryptBody(String src) {
        return CryptoUtils.encryptCbc(src);
    }

    @Override
    protected final String decryptBody(String encrypted) {
        return CryptoUtils.decryptCbc(encrypted);
    }

    /**
     * Adds nothing to the request builder.
     */
    @Override
    protected final void addHeaders(Request.Builder builder) {

    }

    @Override
    protected final void handleResponse(String responseStr, BaseRequest.RequestCallback callback) {
        // An exception thrown by onSuccess is caught here too, so a callback can get onSuccess
        // followed by onFailure. A decrypt failure reaches onFailure with 200 passed next to the
        // throwable.
        try {
            String dataStr = decryptBody(responseStr);
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_50, dataStr);
            if (callback != null) {
                callback.onSuccess(dataStr);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_52, throwable.getMessage());
            if (callback != null) {
                callback.onFailure(throwable, 200);
            }
        }
    }
}
