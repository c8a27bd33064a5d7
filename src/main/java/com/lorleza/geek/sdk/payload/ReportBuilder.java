package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.config.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope every report starts from: device id, then the location and its time when known.
 */
public final class ReportBuilder {
    public static final String keySdkInfo = "sdkInfo";

    /**
     * Latitude first. A zero coordinate pair or a zero time is left out.
     */
    public static JSONObject buildFullInfo(String id, double latitude, double longitude, long time) {
        JSONObject info = new JSONObject();
        try {
            info.put(Constants.KEY_DEVICE_ID, id);
            if (latitude != 0 || longitude != 0) {
                info.put(Constants.KEY_LATITUDE, latitude);
                info.put(Constants.KEY_LONGITUDE, longitude);
            }
            if (time != 0) {
                info.put(Constants.KEY_TIME, time);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
