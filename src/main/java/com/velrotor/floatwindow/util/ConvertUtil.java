/*
 * Loads a local image file into a Bitmap.
 */
package com.velrotor.floatwindow.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

public class ConvertUtil {
    private static final String FILE_PREFIX = "file://";

    /**
     * 本地图片文件转 Bitmap，路径可带 file:// 前缀；文件不存在或无法解码时返回 null
     */
    public static Bitmap convertToBitmap(String path) {
        // Null or empty paths return null at once.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith(FILE_PREFIX)) {
            path = path.substring(FILE_PREFIX.length());
        }
        // Folders and missing files return null without decoding.
        if (!new File(path).isFile()) {
            return null;
        }
        // decodeFile returns null for content it cannot decode.
        return BitmapFactory.decodeFile(path);
    }
}
