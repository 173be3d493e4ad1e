/*
 * Reads numbers from a fastjson object, falling back to a default when the object is null or the
 * key is missing or null.
 */
package com.velrotor.floatwindow.util;

import com.alibaba.fastjson.JSONObject;

public class JsonUtil {

    /**
     * 取 int 值：key 存在且值不为 null 时返回该值，否则返回默认值
     */
    public static int getIntValue(JSONObject object, String key, int defaultValue) {
        if (object != null && object.get(key) != null) {
            // A non-numeric value is converted by fastjson, e.g. "12" gives 12.
            return object.getIntValue(key);
        }
        return defaultValue;
    }

    /**
     * 取 float 值：key 存在且值不为 null 时返回该值，否则返回默认值
     */
    public static float getFloatValue(JSONObject object, String key, float defaultValue) {
        if (object != null && object.get(key) != null) {
            return object.getFloatValue(key);
        }
        return defaultValue;
    }
}
