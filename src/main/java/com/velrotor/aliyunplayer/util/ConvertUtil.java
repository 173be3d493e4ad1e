/*
 * Turns a bitmap into a PNG data URL string, built in memory.
 */
package com.velrotor.aliyunplayer.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ConvertUtil {

    /**
     * 截图转为 JS 可直接使用的 PNG base64 data 字符串
     */
    public static String convertBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect; NO_WRAP keeps the base64 on one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
