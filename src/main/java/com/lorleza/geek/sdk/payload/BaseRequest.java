/*
 * Sends one POST per call and reports the outcome to a RequestCallback, with subclasses supplying
 * body encoding, extra headers and response parsing. sendRequest may first hand the body to the
 * manager's cloud client when an encryption flag is "open" and the per-path switch in the
 * manager's params is on. Otherwise it builds an EventRecord for the report type, may swap the
 * body for the record-tagged JSON, encodes it, and runs the call synchronously on the calling
 * thread through ClientManager's shared client. Record state is then updated by report type, and
 * the status code and body choose between onFailure and a subclass handler.
 */
package com.lorleza.geek.sdk.payload;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lorleza.geek.sdk.GeekCloudClient;
import com.lorleza.geek.sdk.GeekResponseInterface;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.event.EventRecord;
import com.lorleza.geek.sdk.event.EventReporter;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.event.PrefStore;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.SystemInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseRequest {

    /**
     * A negative reportType means no EventRecord is built or updated. The callback may be null,
     * and each use of it is null-checked. The method is final, so subclasses change behaviour only
     * through the hooks below.
     */
    public final void sendRequest(int reportType, String url, String body, RequestCallback callback) {

        GeekManager.getInstance().reportScanEvent(EventType.NETWORK_REQUEST);

        // The cloud-client path is considered only when at least one of the three flags equals
        // "open" and both the client and params exist. Otherwise, or when no switch is on, the
        // request goes out directly.
        if ("open".equals(Constants.encryptFlagA) || "open".equals(Constants.encryptFlagB) || "open".equals(Constants.encryptFlagC)) {
            GeekCloudClient cloudClient = GeekManager.getInstance().cloudClient;
            JSONObject params = GeekManager.getInstance().params;

            if (cloudClient != null && params != null) {
                boolean sendSwitch = false;
                int type = 0;
                // The first matching path wins, so "/geo/multi-name/" must be tested before
                // "/geo/". A URL such as ".../geo/multi-name/x" contains both, and here it gets
                // type 7 rather than 6. The first five switches default to on and the two geo
                // switches to off. A URL that matches none leaves sendSwitch false.
                if (url.contains("/register/")) {
                    type = 1;
                    sendSwitch = params.optBoolean("registerUrl", true);
                } else if (url.contains("/cache/")) {
                    type = 2;
                    sendSwitch = params.optBoolean("cacheUrl", true);
                } else if (url.contains("/scene/")) {
                    type = 3;
                    sendSwitch = params.optBoolean("sceneUrl", true);
                } else if (url.contains("/event/")) {
                    type = 4;
                    sendSwitch = params.optBoolean("eventUrl", true);
                } else if (url.contains("/log/")) {
                    type = 5;
                    sendSwitch = params.optBoolean("logUrl", true);
                } else if (url.contains("/geo/multi-name/")) {
                    type = 7;
                    sendSwitch = params.optBoolean("multiGeoUrl", false);
                } else if (url.contains("/geo/")) {
                    type = 6;
                    sendSwitch = params.optBoolean("geoUrl", false);
                }

                if (sendSwitch) {// 走中转方案
                    AuxLog.logMessage("执行中转方案");
                    AuxLog.logResourceFormatted(R.string.geek_sdk_log_49, url, body);
                    // This path encrypts with GCM directly instead of calling encryptBody, builds
                    // no EventRecord and updates no record state. Replies come back through
                    // ResponseListener, which calls handleResponse and never
                    // handleResponseWithData.
                    cloudClient.sendRequest(CryptoUtils.encryptGcm(body), type, new ResponseListener(callback, this));
                    return;
                }
            }
        }

        // Declared outside the try so that the outer catch can still pass the record to
        // handleFailure.
        EventRecord record = null;
        try {
            record = buildRecord(reportType, body);
            // When buildRecord produced tagged JSON, it replaces the body. The tag is then cleared
            // so the record no longer holds a copy of the body.
            if (record != null && !TextUtils.isEmpty(record.tag)) {
                body = record.tag;
                record.tag = null;
            }
            String encryptedBody = encryptBody(body);

            // Logs the body before encoding.
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_49, url, body);
            // The builder is the shared instance from ClientManager, so the settings below change
            // it for every caller. They reach the client used for the call only if getClient
            // builds that client afterwards, that is, on its first use since shutdown.
            final OkHttpClient.Builder builder = ClientManager.newClientBuilder();
            if (!"open".equals(Constants.retryFlag)) {// 是否重试
                builder.retryOnConnectionFailure(false);
            }
            builder.connectTimeout(5, TimeUnit.SECONDS);

            // header
            Request.Builder requestBuilder = new Request.Builder().header(Constants.authHeaderName, Constants.authHeaderValue);
            // Subclass headers are added after the auth header. OkHttp's header() replaces any
            // value under the same name, so a subclass header with that name would overwrite it.
            addHeaders(requestBuilder);

            // 附加设备信息头
            if ("open".equals(Constants.extraHeaderEnabled)) {
                String accessKey = GeekManager.getInstance().accessKey;
                // A missing access key is sent as an empty header value rather than passed to
                // header() as null.
                accessKey = accessKey == null ? "" : accessKey;
                String deviceID = DeviceInfo.getDeviceUuid();
                String osName = SystemInfo.getOsName(GeekManager.getInstance().context);
                String version = String.valueOf(DeviceInfo.getVersionCode());
                SdkLog.logMessage(Constants.accessKeyHeader + ":" + accessKey);
                SdkLog.logMessage(Constants.deviceIdHeader + ":" + deviceID);
                SdkLog.logMessage(Constants.osNameHeader + ":" + osName);
                SdkLog.logMessage(Constants.versionHeader + ":" + version);
                requestBuilder.header(Constants.accessKeyHeader, accessKey);
                requestBuilder.header(Constants.deviceIdHeader, deviceID);
                requestBuilder.header(Constants.osNameHeader, osName);
                requestBuilder.header(Constants.versionHeader, version);
            }

            // post
            requestBuilder.post(RequestBody.create(MediaType.parse(Constants.mTediaTypeJSON), encryptedBody));
            final Request request = requestBuilder.url(url).build();
            final Call call = ClientManager.getClient().newCall(request);

            Response response = null;
            try {
                // execute() blocks until the response arrives. A thrown I/O error skips everything
                // below and goes to the inner catch.
                response = call.execute();
                // 更新上报记录状态
                try {
                    // Record state is updated as soon as a response object exists, whatever its
                    // status code. For 5002 the record is marked pending and persisted. For 5003
                    // the record's start and end times go into preferences. Other types change
                    // nothing here. Errors are swallowed so that they cannot stop the callback
                    // below.
                    if (record != null) {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_813, reportType, record.recordId);
                        if (reportType == 5002) {
                            record.pending = true;
                            updateRecordState(reportType, record);
                        } else if (reportType == 5003) {
                            SdkLog.logResource(R.string.geek_sdk_log_814);
                            EventReporter reporter = EventReporter.InstanceHolder.instance;
                            PrefStore.putLong(reporter.context, "sd384346333243453364551", record.startTime);
                            PrefStore.putLong(reporter.context, "sd433632533618394647453364551", record.endTime);
                        }
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                if (null == response) {
                    if (callback != null) {
                        AuxLog.logResource(R.string.geek_sdk_log_53);
                        // Reported with code 500.
                        callback.onFailure(new Exception("Error! response is null"), 500);
                    }
                } else {
                    final int code = response.code();
                    // Only exactly 200 counts as success. For example, 201 or 204 reaches
                    // onFailure with that code.
                    if (code != 200) {
                        if (callback != null) {
                            AuxLog.logResourceFormatted(R.string.geek_sdk_log_51, code);
                            callback.onFailure(new Exception("Error! code not equal to 200"), code);
                        }
                    } else {
                        // 解析返回数据
                        String responseStr = null;
                        try {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                responseStr = responseBody.string();
                            }
                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                            AuxLog.logResourceFormatted(R.string.geek_sdk_log_55, ignored);
                        }

                        // With extra headers on, a JSON body whose "code" field is nonzero
                        // notifies the manager (false, 122, code). Processing still continues
                        // below. A body that is not JSON, has no "code" field, or is null is
                        // ignored here without notice.
                        if ("open".equals(Constants.extraHeaderEnabled)) {
                            try {
                                JSONObject object = new JSONObject(responseStr);
                                int code_test = object.getInt("code");
                                if (code_test != 0) {
                                    GeekManager.getInstance().notifyCallback(false, 122, code_test);
                                }
                            } catch (Exception ignore) {
                            }
                        }

                        if (responseStr != null) {
                            // "/negotiate/" responses go to handleResponseWithData together with
                            // the plain body, which is the tagged JSON if one replaced it. The
                            // default handleResponseWithData is empty, so for a subclass that does
                            // not override it the callback is never called for these URLs.
                            if (url.contains("/negotiate/")) {
                                handleResponseWithData(responseStr, callback, body);
                            } else {
                                handleResponse(responseStr, callback);
                            }
                        } else {
                            if (callback != null) {
                                AuxLog.logResource(R.string.geek_sdk_log_54);
                                // A 200 response with no readable body is reported as a failure
                                // carrying code 200.
                                callback.onFailure(new Exception("Error! responseResult is null"), 200);
                            }
                        }

                    }
                }
            } catch (Throwable throwable) {
                // This also catches exceptions thrown from a callback called above, so onFailure
                // can run a second time, with code 408.
                handleFailure(reportType, callback, record, throwable);
            } finally {
                if (response != null) {
                    // Closing releases the connection. This runs after the handlers have read the
                    // body.
                    response.close();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Covers failures before the call runs, such as encoding, header building or an
            // unparsable URL passed to url().
            handleFailure(reportType, callback, record, throwable);
        }
    }

    /**
     * Its return value becomes the POST body as is.
     */
    abstract protected String encryptBody(String src);

    /**
     * Not called by BaseRequest. Subclass handlers use it to decode replies.
     */
    abstract protected String decryptBody(String encrypted);

    /**
     * Called after the auth header is set and before the extra device headers.
     */
    abstract protected void addHeaders(Request.Builder builder);

    /**
     * Receives the raw body of 200 responses for non-negotiate URLs, and of cloud-client replies.
     * It must call the callback itself.
     */
    abstract protected void handleResponse(String responseStr, RequestCallback callback);

    protected void handleResponseWithData(String responseStr, RequestCallback callback, String body) {
    }

    /**
     * The code passed to onFailure is the HTTP status, 500 for a null response, 408 for thrown
     * errors and cloud-client errors, and 200 when a 200 body cannot be read or parsed.
     */
    public interface RequestCallback {
        void onSuccess(String result);

        void onFailure(Throwable throwable, int code);
    }

    @Nullable
    private static EventRecord buildRecord(int reportType, String body) {
        if (reportType < 0) {
            return null;
        }

        EventRecord record = null;
        try {
            if (reportType == 5008) {
                EventReporter.InstanceHolder.instance.reportEvent(reportType);
            } else if (reportType == 5002 || reportType == 5003) {
                // Expects a JSON object with a content object. If content is missing, the NPE is
                // thrown before createRecord, so the result is null.
                JSONObject jsonObj = new JSONObject(body);
                JSONObject content = jsonObj.optJSONObject(RequestKeys.KEY_CONTENT);
                String recordName = content.optString(Constants.JSON_KEY_RECORD_NAME);
                long time = content.optLong(RequestKeys.KEY_TIME, 0L);
                record = EventReporter.InstanceHolder.instance.createRecord(reportType, recordName, reportType != 5003);
                if (record != null) {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_815, reportType, time, record.timestamp);
                    // The request's time overrides the record timestamp only when present and
                    // nonzero. Absent means 0, which keeps the record's own timestamp.
                    if (time != 0L) {
                        record.timestamp = time;
                    }
                    JSONObject recordObj = new JSONObject();
                    recordObj.put(Constants.JSON_KEY_RECORD_ID, record.recordId);
                    recordObj.put(Constants.JSON_KEY_RECORD_VALUE, record.message);
                    // The id and message go under the record-list key as a single object, not an
                    // array.
                    jsonObj.put(Constants.JSON_KEY_RECORD_LIST, recordObj);
                    record.tag = jsonObj.toString();
                }
            } else if (reportType == 5007) {
                record = EventReporter.InstanceHolder.instance.getRecord(reportType);
                if (record != null) {
                    // A 5007 body is a JSON array. An {id} entry is appended to the record list in
                    // the first element's data object, keeping any existing entries. If that first
                    // element is missing, the NPE is caught and the untagged record is returned.
                    JSONArray jsonArray = new JSONArray(body);
                    JSONObject body_sub = jsonArray.optJSONObject(0).optJSONObject(Constants.JSON_KEY_DATA);
                    if (body_sub != null) {
                        JSONArray record_list = body_sub.optJSONArray(Constants.JSON_KEY_RECORD_LIST);
                        if (record_list == null) {
                            record_list = new JSONArray();
                        }
                        JSONObject body_sub2 = new JSONObject();
                        body_sub2.put(Constants.JSON_KEY_RECORD_ID, record.recordId);
                        record_list.put(body_sub2);
                        body_sub.put(Constants.JSON_KEY_RECORD_LIST, record_list);
                        record.tag = jsonArray.toString();
                    }
                }
            } else {
                record = EventReporter.InstanceHolder.instance.getRecord(reportType);
                if (record != null) {
                    // The record id is added only when the body has the body key. Otherwise the
                    // tag stays null and the original body is sent unchanged.
                    JSONObject jsonObj = new JSONObject(body);
                    if (jsonObj.has(Constants.JSON_KEY_BODY)) {
                        JSONObject extObject = jsonObj.optJSONObject(Constants.JSON_KEY_BODY);
                        extObject.put(Constants.JSON_KEY_RECORD_ID, record.recordId);
                        record.tag = jsonObj.toString();
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_816, reportType, Log.getStackTraceString(e));
        }
        return record;
    }

    /**
     * Every failure is reported as 408, whatever its cause, after the record state is updated.
     */
    private static void handleFailure(int reportType, RequestCallback callback, EventRecord record, Throwable e) {
        updateRecordState(reportType, record);
        AuxLog.logResourceFormatted(R.string.geek_sdk_log_56, e.getMessage());
        AuxLog.logResourceFormatted(R.string.geek_sdk_log_51, 408);
        if (callback != null) {
            callback.onFailure(e, 408);
        }
    }

    /**
     * Runs for 5002 after a response and for every failure. Type 5003 is only logged. Other types
     * are marked pending in the database.
     */
    private static void updateRecordState(int reportType, EventRecord record) {
        if (reportType < 0 || record == null) {
            return;
        }

        if (reportType != 5003) {
            DatabaseUtil.updateEventPending(record);
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_817, reportType, record.recordId);
        } else {
            AuxLog.logResource(R.string.geek_sdk_log_818);
        }
    }

    /**
     * Non-static, so handleResponse here calls the enclosing request's implementation.
     */
    private final class ResponseListener implements GeekResponseInterface {
        RequestCallback callback;
        BaseRequest request;

        public ResponseListener(RequestCallback callback, BaseRequest request) {
            this.callback = callback;
            this.request = request;
        }

        @Override
        public final void onResponse(String responseStr) {
            // A null reply is reported as a failure with code 200.
            if (responseStr == null) {
                Exception e = new Exception("response == null");
                if (callback != null) {
                    callback.onFailure(e, 200);
                }
            } else {
                handleResponse(responseStr, callback);
            }
        }

        @Override
        public final void onError(int errCode, Exception e) {
            if (e != null) {
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_56, e.getMessage());
            }
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_51, 408);
            if (callback != null) {
                callback.onFailure(e, 408);
            }
        }
    }
}
