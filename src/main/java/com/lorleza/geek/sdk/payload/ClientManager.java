/*
 * Keeps one process-wide OkHttp builder and client behind a single lock, and offers entry points
 * that each choose a BaseRequest subclass and report type. The builder is created lazily and the
 * client is built from it once. shutdown discards both so that the next request starts fresh.
 */
package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;

import okhttp3.OkHttpClient;

public final class ClientManager {


    /**
     * Handed out to callers, who may change its settings.
     */
    private static OkHttpClient.Builder clientBuilder;
    private static OkHttpClient client;

    /**
     * Guards both fields, so that lazy creation and shutdown cannot interleave.
     */
    private static Object lock = new Object();


    /**
     * Returns the same shared instance on every call until shutdown clears it.
     */
    public static OkHttpClient.Builder newClientBuilder() {
        synchronized (lock) {
            try {
                if (clientBuilder == null) {
                    clientBuilder = new OkHttpClient.Builder();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clientBuilder;
        }
    }

    public static OkHttpClient getClient() {
        synchronized (lock) {
            if (client == null) {
                // Built once. Later builder changes do not reach this client until shutdown
                // clears both.
                client = newClientBuilder().build();
            }
            return client;
        }
    }

    /**
     * Does nothing if no client was built, so a builder alone is kept. Otherwise it stops the
     * dispatcher's executor and evicts pooled connections before clearing both fields.
     */
    public static void shutdown() {
        synchronized (lock) {
            if (client != null) {
                AuxLog.logResource(R.string.geek_sdk_log_819);
                SdkLog.logResource(R.string.geek_sdk_log_819);
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
                clientBuilder = null;
                client = null;
            }
        }
    }

    public static void sendNormal(int reportType, String url, String body, BaseRequest.RequestCallback callback) {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.sendRequest(reportType, url, body, callback);
    }

    public static void sendEncrypted(String url, String body, BaseRequest.RequestCallback callback) {
        EncryptedRequest encryptedRequest = new EncryptedRequest();
        // -1 skips record building and record-state updates.
        encryptedRequest.sendRequest(-1, url, body, callback);

    }

    public static void sendCodeRequest(String url, String body, BaseRequest.RequestCallback callback) {
        ApiRequest apiRequest = new ApiRequest();
        // 5017 takes buildRecord's general branch, which fetches an existing record.
        apiRequest.sendRequest(5017, url, body, callback);
    }

    public static void sendPlain(String url, String body, BaseRequest.RequestCallback callback) {
        PlainRequest plainRequest = new PlainRequest();
        plainRequest.sendRequest(-1, url, body, callback);
    }

}
