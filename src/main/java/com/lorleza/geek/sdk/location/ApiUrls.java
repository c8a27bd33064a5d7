/*
 * Gathers static entry points that build server addresses from Config and Constants, and hand
 * control actions to other managers. These actions resume queued reports, report an error result
 * with code 3004, post a service stop onto handler 0, and clear the scene manager's busy flag. The
 * lazily created singleton holds no state of its own.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.model.StoredScanRecord;
import com.lorleza.geek.sdk.thread.DeviceInfo;

/**
 * 用户可用接口类
 */
public class ApiUrls {
    /**
     * Volatile so that the double-checked creation in getInstance hands a fully built object to
     * other threads.
     */
    private static volatile ApiUrls instance = null;

    private ApiUrls() {
    }

    public static ApiUrls getInstance() {
        if (instance == null) {
            synchronized (ApiUrls.class) {
                if (instance == null) {
                    instance = new ApiUrls();
                }
            }
        }

        return instance;
    }

    /**
     * 生成URl
     *
     * @param path scan/register等
     */
    public static String buildUrl(String path) {

        if (path == null) {
            return null;
        }
        String url;
        // Full addresses keep their own host, while bare paths get Config.SERVER_URL in front. So
        // scan becomes SERVER_URL plus scan plus /4.3.1/200.
        if (path.contains(Constants.HTTP_PREFIX) || path.contains(Constants.HTTPS_PREFIX)) {
            url = path.replace(Constants.URL_PLACEHOLDER, Constants.URL_SUFFIX);
        } else {
            url = Config.SERVER_URL + path.replace(Constants.URL_PLACEHOLDER, Constants.URL_SUFFIX);
        }
        return url + "/4.3.1/200";
    }

    public static String getHostUrl() {
        return Config.HOST_URL + Constants.URL_SUFFIX;
    }

    public static String getBackupUrl() {
        return Config.BACKUP_URL + Constants.URL_SUFFIX;
    }

    public static String getLogUrl() {
        return Config.LOG_URL;
    }

    public static void flushReports() {
        ReportManager.getInstance().resume();
    }

    public static void reportError(String errorMsg, StoredScanRecord scanData) {
        SceneManager.getInstance().handleResult(errorMsg, null, scanData, 3004, DeviceInfo.getStringOrError(R.string.geek_sdk_log_74), null, null);
    }

    public static void stopService() {
        HandlerManager.getInstance().getHandler(0).post(new StopServicesTask(GeekManager.getInstance()));
    }

    public static void disableLogging() {
        SceneManager.getInstance().busy = false;
    }

    /**
     * After this, the next getInstance call builds a new object.
     */
    public synchronized static void resetInstance() {
        if (instance != null) {
            instance = null;
        }
    }
}
