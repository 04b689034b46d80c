package com.evvolor.market.components;

import com.evvolor.market.App;
import com.evvolor.market.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The older API, over MyHttpClient: an answer {code, msg, data} becomes an AHResp with data as
 * JSON text; a failed request or an unreadable answer becomes a failed AHResp.
 */
public class AHApi {

    private static String url(String path) {
        return App.getAppContext().getString(R.string.api_base_url) + path;
    }

    public static AHResp get(String path, Map<String, String> params) {
        return toResp(new MyHttpClient().get(url(path), params));
    }

    public static AHResp post(String path, Map<String, String> params) {
        return toResp(new MyHttpClient().post(url(path), params));
    }

    public static JSONObject singleJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static AHResp toResp(String body) {
        try {
            JSONObject answer = new JSONObject(body);
            Object data = answer.opt("data");
            return new AHResp(answer.getInt("code"), answer.optString("msg"),
                    data == null || data == JSONObject.NULL ? "" : data.toString());
        } catch (JSONException e) {
            return new AHResp();
        }
    }
}
