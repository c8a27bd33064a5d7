/*
 * Lists the platform operations the SDK tracks, each with a numeric id and a name, and converts a
 * constant into a small JSON object holding both.
 */
package com.lorleza.geek.sdk.event;

import org.json.JSONException;
import org.json.JSONObject;

public enum EventType {
    GET_SCAN_RESULTS(1, "getScanResults"),
    SCAN_WIFI(2, "scanWifi"),
    NETWORK_LOCATION(3, "networkLocation"),
    GET_CELL_LIST(4, "getCellList"),
    REGISTER_SENSOR(5, "registerSensor"),
    UNREGISTER_CENSOR(6, "unregisterSensor"),
    NETWORK_REQUEST(7, "networkRequest"),
    GET_BLUETOOTH(8, "getBluetooth"),
    SCAN_BLUETOOTH(9, "scanBluetooth"),
    REGISTER_STEP_COUNTER_SENSOR(10, "registerStepCounterSensor"),
    UNREGISTER_STEP_COUNTER_SENSOR(11, "unregisterStepCounterSensor"),
    REGISTER_ACCELEROMETER_SENSOR(12, "registerAccelerometerSensor"),
    UNREGISTER_ACCELEROMETER_SENSOR(13, "unregisterAccelerometerSensor"),
    START_SCENE_RECOGNITION(14, "startSceneRecognition"),
    SCAN_CELL(15, "requestCellInfoUpdate"),
    REGISTER_LIGHT_SENSOR(16, "registerLightSensor"),
    UNREGISTER_LIGHT_SENSOR(17, "unregisterLightSensor"),
    RECEIVE_WIFI_CALLBACK(18, "receiveWifiCallback");

    int eventId;
    String eventName;

    /**
     * Arguments are the id and then the name; the ids run from 1 to 18 in declaration order.
     */
    private EventType(int id, String name) {
        eventName = name;
        eventId = id;
    }

    /**
     * A JSONException is printed and swallowed, so the caller always gets an object, holding
     * whichever keys were put before the failure.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", this.eventId);
            json.put("eventName", this.eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
