/*
 * Encodes the body, the token header and replies with XOR when none of the three flags is "open",
 * and with GCM otherwise. All three methods test the flags the same way, so a request and its
 * reply share one scheme as long as the flags do not change in between.
 */
package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.AuxLog;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TokenRequest extends BaseRequest {
    @Override
    protected final String encryptBody(String src) {
        if (!"open".equals(Constants.encryptFlagA) && !"open".equals(Constants.encryptFlagB) && !"open".equals(Constants.encryptFlagC)) {
            return CryptoUtils.encryptXor(src);
        }
        return CryptoUtils.encryptGcm(src);
    }

    @Override
    protected final String decryptBody(String encrypted) {
        if (!"open".equals(Constants.encryptFlagA) && !"open".equals(Constants.encryptFlagB) && !"open".equals(Constants.encryptFlagC)) {
            return CryptoUtils.decryptXor(encrypted);
        }
        return CryptoUtils.decryptGcm(encrypted);
    }

    @Override
    protected final void addHeaders(Request.Builder builder) {
        String s;
        if (!"open".equals(Constants.encryptFlagA) && !"open".equals(Constants.encryptFlagB) && !"open".equals(Constants.encryptFlagC)) {
            s = CryptoUtils.encryptXor(Constants.tokenText);
        } else {
            s = CryptoUtils.encryptGcm(Constants.tokenText);
        }
        // The token header carries the encoded token text, not the plain value.
        builder.header("token", s);
    }

    @Override
    protected final void handleResponse(String responseStr, BaseRequest.RequestCallback callback) {
        try {
            // json data process
            if (responseStr != null && !responseStr.contains("code")) {
                String dataStr = decryptBody(responseStr);
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_50, dataStr);
                if (callback != null) {
                    callback.onSuccess(dataStr);
                    return;
                }
            }
            JSONObject jsonObject = new JSONObject(responseStr);
            if (jsonObject.has("data")) {
                // decryptBody returning null throws here and ends in onFailure with code 200.
                String data = decryptBody(jsonObject.optString("data"));
                // Decoded text that is neither an object nor an array leaves the encoded value in
                // place. For example, decoded "ok" keeps the original string.
                if (data.startsWith("{")) {
                    jsonObject.put("data", new JSONObject(data));
                } else if (data.startsWith("[")) {
                    jsonObject.put("data", new JSONArray(data));
                }
            }
            responseStr = jsonObject.toString();
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_50, responseStr);
            if (callback != null) {
                callback.onSuccess(responseStr);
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
