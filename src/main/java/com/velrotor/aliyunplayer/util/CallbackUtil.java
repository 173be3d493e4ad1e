/*
 * Sends a value as {type, data} through invokeAndKeepAlive, so one JS callback can carry many
 * typed messages; a null callback is ignored.
 */
package com.velrotor.aliyunplayer.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CallbackUtil {

    /**
     * 以 {type, data} 回调给 JS，回调可多次触发；没有回调时什么也不做
     */
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("data", data);
        callback.invokeAndKeepAlive(object);
    }
}
