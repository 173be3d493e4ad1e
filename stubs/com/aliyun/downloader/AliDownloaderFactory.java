/*
 * Stand-in for the Aliyun Player SDK (not served; a media engine, not rebuilt): makes downloaders
 * and deletes a downloaded file by the name a downloader gives it:
 * <saveDir>/<vid>_<definition>.<format>, e.g. /dl/abc_SD.mp4.
 */
package com.aliyun.downloader;

import android.content.Context;

import java.io.File;

public class AliDownloaderFactory {

    public static AliMediaDownloader create(Context context) {
        return new AliMediaDownloader();
    }

    /**
     * format: 0 is mp4, 1 is m3u8. Returns 0 when the file was deleted, 1 when there is no such
     * file (or no saveDir), 2 when it is there but could not be deleted, -1 for another format.
     */
    public static int deleteFile(String saveDir, String vid, String quality, int format) {
        String ext = format == 0 ? "mp4" : format == 1 ? "m3u8" : null;
        if (ext == null) {
            return -1;
        }
        if (saveDir == null) {
            return 1;
        }
        File file = fileOf(saveDir, vid, quality, ext);
        if (!file.isFile()) {
            return 1;
        }
        return file.delete() ? 0 : 2;
    }

    static File fileOf(String saveDir, String vid, String definition, String format) {
        return new File(saveDir, vid + "_" + definition + "." + format);
    }
}
