package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.config.Constants;

import org.json.JSONObject;

/**
 * Reads a wifi rule reply {code, data: {value}}; the raw reply is kept as it came.
 */
public final class ResponseParser {

    public static final class ParsedResponse {
        public int code;
        public Data data;
        public String raw;
    }

    public static final class Data {
        public String value;
    }

    public static String emptyJson() {
        return new JSONObject().toString();
    }

    /**
     * Never null: an unreadable reply gives code 0 and no data.
     */
    public static ParsedResponse parseResponse(String response) {
        ParsedResponse parsed = new ParsedResponse();
        parsed.raw = response;
        try {
            JSONObject json = new JSONObject(response);
            parsed.code = json.optInt(Constants.code);
            JSONObject dataJson = json.optJSONObject(Constants.data);
            if (dataJson != null) {
                parsed.data = new Data();
                parsed.data.value = dataJson.optString("value", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
    }
}
