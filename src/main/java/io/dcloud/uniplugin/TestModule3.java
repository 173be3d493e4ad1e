/*
 * Lets a uni-app page run an image through a Native predictor that uses a model directory and
 * label list copied from assets into the cache directory. detectt first lets initPredictor prepare
 * the predictor, then routes the path to a handler that reads only the image size.
 * createSuccessResponse then decodes the full bitmap and has the predictor write its result into a
 * fresh cache PNG. The callback gets a JSON object with success, width, height and image_path, or
 * success false and an error message. initflag is shared across calls and lets initPredictor
 * return early once it is 1.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestModule3 extends UniModule {

    /**
     * One predictor per module instance: initPredictor configures it and createSuccessResponse
     * runs it.
     */
    Native predictor = new Native();
    /**
     * Set to 1 only at the end of initPredictor; while it is 1, initPredictor returns at once.
     */
    int initflag = 0;

    /**
     * Copies the model directory and the label file out of the assets into the cache directory,
     * then passes both paths to predictor.init; detectt calls it directly before each detection.
     */
    @UniJSMethod(uiThread = false)
    public void initPredictor(){
        if (initflag == 1) {
            return;
        }
        Context context = mUniSDKInstance.getContext();

        //create asset to cache dir
        String model_path = context.getCacheDir() + "/models/pico_320";
        // predictor.init is given filesystem paths, not asset names, so the assets are copied out
        // first.
        DIYUtils.copyDirectoryFromAssets(context, "models/pico_320", model_path);

        String label_path = context.getCacheDir() + "/labels/cube_label_list.txt";
        DIYUtils.copyFileFromAssets(context,"labels/cube_label_list.txt", label_path);

        boolean state = predictor.init(
                model_path,
                label_path,
                1,
                "LITE_POWER_HIGH",
                320,
                320,
                PredictorSettingPico320.inputMean,
                PredictorSettingPico320.inputStd,
                0.5F
        );

        if (state) {
            return;
        }

        initflag = 1;
    }

    @UniJSMethod(uiThread = false)
    public void detectt(JSONObject options, UniJSCallback callback){

        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");


        // 0. init predictor
        initPredictor();

        // 1. Get image path from options
        String imagePath = options.getString("path");
        Log.e(TAG, "imagePath: " + imagePath);
        // A missing or empty path gets an error response before any decoding.
        if (imagePath == null || imagePath.isEmpty()) {
            callback.invoke(createErrorResponse("Invalid path format"));
            return;
        }
        // Remove file:// prefix if present
        if (imagePath.startsWith("file://")) {
            imagePath = imagePath.substring(7);
        }

        // 2. Check if it's a content URI
        if (imagePath.startsWith("content://")) {
            handleContentUri(imagePath, callback);
        } else {
            handleLocalImage(imagePath, callback);
        }
    }

    /**
     * Reads only the image header (inJustDecodeBounds), so the size is known without allocating
     * pixels; a missing or non-image file leaves outWidth or outHeight not positive and gives the
     * error response. Exceptions from createSuccessResponse, including its RuntimeException on a
     * failed full decode, land in the catch, e.g. "Error loading local image: Failed to decode
     * bitmap".
     */
    private void handleLocalImage(String imagePath, UniJSCallback callback) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            if (options.outWidth > 0 && options.outHeight > 0) {
                callback.invoke(createSuccessResponse(options.outWidth, options.outHeight, imagePath));
            } else {
                callback.invoke(createErrorResponse("Failed to load local image"));
            }
        } catch (Exception e) {
            callback.invoke(createErrorResponse("Error loading local image: " + e.getMessage()));
        }
    }

    /**
     * Same bounds check as for local files, but read through the ContentResolver. Any Exception is
     * returned as an error response, as for local files.
     */
    private void handleContentUri(String imagePath, UniJSCallback callback) {
        try {
            Uri uri = Uri.parse(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream fileInputStream = mUniSDKInstance.getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(fileInputStream, null, options);
            }
            if (options.outWidth > 0 && options.outHeight > 0) {
                callback.invoke(createSuccessResponse(options.outWidth, options.outHeight, imagePath));
            } else {
                callback.invoke(createErrorResponse("Failed to load content image"));
            }
        } catch (Exception e) {
            callback.invoke(createErrorResponse("Error reading content URI: " + e.getMessage()));
        }
    }

    /**
     * Serves both handlers: it reserves a unique PNG in the cache directory, decodes the whole
     * image at path and runs predictor.process on it. It reports the temp file as image_path when
     * process returns true, and the input path otherwise. Width and height are the bounds the
     * caller measured, not measured again here.
     */
    private JSONObject createSuccessResponse(int width, int height, String path) throws IOException {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("width", width);
        result.put("height", height);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        File cache_dir = mUniSDKInstance.getContext().getCacheDir();
        String file_prefix = "pic_" + sdf.format(new Date()) + "_";

        File tmp_image_file = null;
        try {
            // createTempFile adds a random part after the timestamped prefix, so two calls in the
            // same second still get distinct names such as pic_<timestamp>_<random>.png.
            tmp_image_file = File.createTempFile(file_prefix, ".png", cache_dir);
        } catch (IOException e) {
            Log.e(TAG, "cant createTempFile ");
            return createErrorResponse("Cant create temp file: " + e.getMessage());
        }

        // transfer file name to str
        String outputImagePath = tmp_image_file.getAbsolutePath();

        // decode
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // ARGB_8888 keeps four bytes per pixel, and inJustDecodeBounds false asks for the full
        // pixels, unlike the bounds-only pass in the handlers.
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inJustDecodeBounds = false;

        Bitmap image_bitmap;
        if (path.startsWith("content://")) {
            // A content URI is no file path: its image is read through the ContentResolver.
            try (InputStream in = mUniSDKInstance.getContext().getContentResolver().openInputStream(Uri.parse(path))) {
                image_bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
            }
        } else {
            File file = new File(path);
            // The reserved temp file is deleted on this early exit so a missing input leaves no
            // empty PNG behind.
            if (!file.exists()) {
                tmp_image_file.delete();
                return createErrorResponse("File not found: " + path);
            }

            // 尝试读取图片
            image_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
        }
        if (image_bitmap == null) {
            tmp_image_file.delete();
            // Thrown rather than returned, so the calling handler's catch turns it into an error
            // response that carries this message.
            throw new RuntimeException("Failed to decode bitmap");
        }

        // 处理图片
        int[] stateCode = new int[1];
        // The same path is passed for both output arguments; stateCode is a one-element array that
        // is read back after the call and only logged here.
        boolean process_state = predictor.process(image_bitmap, outputImagePath, outputImagePath, stateCode);
        Log.d("结果", "处理状态: " + process_state + "，stateCode: " + stateCode[0]);

        if (process_state){
            result.put("image_path", outputImagePath);
            Log.e(TAG, "MODIFIED:" + outputImagePath);
        } else{
            // When process returns false the caller gets its own input path back, with success
            // still true.
            result.put("image_path", path);
            Log.e(TAG, "NO MODIFIED");
        }


        Log.e(TAG, "width: " + width);
        Log.e(TAG, "height: " + height);

        return result;
    }

    /**
     * Used by every failure path: success false plus a readable message, with no width, height or
     * image_path keys.
     */
    private JSONObject createErrorResponse(String errorMessage) {
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("error", errorMessage);
        return error;
    }

    private final static String TAG = "TestModule3";
}
