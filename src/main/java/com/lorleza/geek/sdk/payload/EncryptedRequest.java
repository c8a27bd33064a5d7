/*
 * Encrypts the request body with an RSA public key read through RsaUtils, adds no headers and
 * ignores ordinary responses. For "/negotiate/" URLs it decrypts the reply's data field with a key
 * taken from the request body and returns the merged JSON.
 */
package com.lorleza.geek.sdk.payload;

import android.content.Context;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.RsaUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.Request;

import org.json.JSONObject;

public final class EncryptedRequest extends BaseRequest {
    @Override
    protected final String encryptBody(String src) {
        Context context = GeekManager.getInstance().context;
        PublicKey publicKey = null;
        try {
            // If parsing fails, publicKey stays null and is still passed on to encryption.
            publicKey = RsaUtils.parsePublicKey(RsaUtils.readPublicKeyString(context));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        try {
            // The result is returned as Base64 text. It returns null when any of the listed crypto
            // exceptions is caught, while other exceptions reach sendRequest's outer catch.
            byte[] bytes = RsaUtils.encryptWithPublicKey(publicKey, src.getBytes());
            String base64Str = RsaUtils.toBase64(bytes);
            return base64Str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final String decryptBody(String encrypted) {
        // Together with the empty handleResponse, this means non-negotiate responses never reach
        // the callback.
        return null;
    }

    @Override
    protected final void addHeaders(Request.Builder builder) {
    }

    @Override
    protected final void handleResponse(String responseStr, RequestCallback callback) {
    }

    @Override
    protected final void handleResponseWithData(String responseStr, BaseRequest.RequestCallback callback, String body) {
        try {
            // 请求数据的第三段作为解密密钥
            String token = body.split("_")[2];
            JSONObject jsonObject = new JSONObject(responseStr);
            if (jsonObject.has("data")) {
                String data = jsonObject.optString("data");
                byte[] keyBytes = token.getBytes();
                String dataStr;
                // The same flag test as the cloud-client path chooses between GCM and CBC.
                if("open".equals(Constants.encryptFlagA) || "open".equals(Constants.encryptFlagB) || "open".equals(Constants.encryptFlagC)) {
                    dataStr = CryptoUtils.decryptGcmWithKey(data, keyBytes);
                }else{
                    dataStr = CryptoUtils.decryptCbcWithKey(data, keyBytes);
                }
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_50, dataStr);
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_50, dataStr);
                // The decrypted text must be a JSON object or the whole call fails. The original
                // request body is attached as "reqData". A reply without "data" is passed through
                // unchanged.
                jsonObject.put("data", new JSONObject(dataStr));
                jsonObject.put("reqData", body);
            }
            if (callback != null) {
                callback.onSuccess(jsonObject.toString());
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
