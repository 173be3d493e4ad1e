/*
 * Gives the app's external files folder, or internal files when that is null, ending with a
 * separator so file names can be appended.
 */
package com.velrotor.aliyunplayer.widget;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * 应用目录，以分隔符结尾
     */
    public static String getDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
