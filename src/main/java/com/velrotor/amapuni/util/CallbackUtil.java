package com.velrotor.amapuni.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Answers JS callbacks with the payload {type, data}. A null callback is skipped.
 */
public class CallbackUtil {

    /**
     * Answers once; the callback is released afterwards.
     */
    public static void onCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            // After invoke the callback is released. A callback that must answer again needs
            // onKeepAliveCallback.
            callback.invoke(payload(type, data));
        }
    }

    /**
     * Answers and keeps the callback alive for further events.
     */
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            callback.invokeAndKeepAlive(payload(type, data));
        }
    }

    private static JSONObject payload(String type, Object data) {
        // For example, ("onDownload", {...}) gives {"type":"onDownload","data":{...}}.
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("data", data);
        return result;
    }
}
