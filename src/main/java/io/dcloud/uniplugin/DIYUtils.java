package io.dcloud.uniplugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies assets to the file system, since the predictor takes file paths. An IOException is
 * logged and the copy carries on.
 */
public class DIYUtils {
    private static final String TAG = "DIYUtils";

    /** Copies the assets folder assetDir, with its subfolders, into destDir. */
    public static void copyDirectoryFromAssets(Context context, String assetDir, String destDir) {
        try {
            for (String name : context.getAssets().list(assetDir)) {
                String assetPath = assetDir + "/" + name;
                String destPath = destDir + "/" + name;
                // list() gives the children of a folder and nothing for a file
                if (context.getAssets().list(assetPath).length > 0) {
                    copyDirectoryFromAssets(context, assetPath, destPath);
                } else {
                    copyFileFromAssets(context, assetPath, destPath);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cant list assets " + assetDir, e);
        }
    }

    /** Copies one asset to destPath, creating its parent folders. */
    public static void copyFileFromAssets(Context context, String assetPath, String destPath) {
        new File(destPath).getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "cant copy asset " + assetPath + " to " + destPath, e);
        }
    }
}
