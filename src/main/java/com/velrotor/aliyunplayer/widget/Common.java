/*
 * Copies an asset folder tree to a file path and reports the outcome through a callback. One
 * shared instance holds the application context and the last copy's error. copyAssetsToSD must run
 * before setFileOperateCallback, and the callback reports on whichever copy ran last. Returning
 * this lets both calls be chained.
 */
package com.velrotor.aliyunplayer.widget;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把 assets 中的文件夹复制到 SD 卡；结果在设置回调时告知。
 */
public class Common {
    /**
     * Made on the first getInstance; the contexts passed to later calls are not used.
     */
    private static Common instance;

    private final Context mContext;
    /**
     * Null means the last copy succeeded, or that none has run, which also yields onSuccess.
     */
    private String mError;

    private Common(Context context) {
        // The application context is kept, so the shared instance does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    public static Common getInstance(Context context) {
        if (instance == null) {
            synchronized (Common.class) {
                if (instance == null) {
                    instance = new Common(context);
                }
            }
        }
        return instance;
    }

    /**
     * 复制 assetDir 到 destPath；一个文件也没有时算失败
     */
    public Common copyAssetsToSD(String assetDir, String destPath) {
        // Cleared first so an earlier failure is not reported for this copy.
        mError = null;
        try {
            String[] names = mContext.getAssets().list(assetDir);
            // A missing or empty folder counts as a failure, and so does a single file name, since
            // list gives nothing for a file.
            if (names == null || names.length == 0) {
                mError = "no file in assets/" + assetDir;
            } else {
                copyAssets(assetDir, new File(destPath));
            }
        } catch (IOException e) {
            // An IOException anywhere stops the whole copy; files already written stay in place.
            mError = e.getMessage();
        }
        return this;
    }

    public void setFileOperateCallback(FileOperateCallback callback) {
        if (callback == null) {
            return;
        }
        if (mError == null) {
            callback.onSuccess();
        } else {
            callback.onFailed(mError);
        }
    }

    private void copyAssets(String assetPath, File dest) throws IOException {
        String[] names = mContext.getAssets().list(assetPath);
        // A non-empty list means a folder; an empty asset folder is taken for a file here.
        if (names != null && names.length > 0) {
            // mkdirs also creates missing parents.
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("cannot create " + dest);
            }
            for (String name : names) {
                copyAssets(assetPath + "/" + name, new File(dest, name));
            }
            return;
        }
        // FileOutputStream overwrites an existing file of the same name.
        try (InputStream in = mContext.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }
}
