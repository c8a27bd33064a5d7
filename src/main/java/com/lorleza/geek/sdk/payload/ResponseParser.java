package com.lorleza.geek.sdk.payload;

import com.lorleza.geek.sdk.config.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a rule reply {code, data: {value}} or {code, data: {items, text}}; the raw reply is kept as it came.
 */
public class ResponseParser {

    public static final class ParsedResponse {
        public int code;
        public Data data;
        public String raw;
    }

    public static final class Data {
        public JSONArray items;
        public String text;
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
                parsed.data.items = dataJson.optJSONArray("items");
                parsed.data.text = dataJson.optString("text", null);
                parsed.data.value = dataJson.optString("value", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
    }
}
