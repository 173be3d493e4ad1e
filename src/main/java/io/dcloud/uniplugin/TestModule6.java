/*
 * Runs the same flow as the 320 variant, but on a 640 model with its own label list and a 0.7F
 * final init argument, and with two outputs per image. detect sets up the predictor, has a handler
 * check the image bounds, and then createSuccessResponse decodes the bitmap. It reserves two cache
 * PNGs, one for the main result and one marked qr, and passes both to predictor.process. The reply
 * carries success, width, height, state_code, image_path and image_path2. An error reply carries
 * success false and a message. initflag persists across calls so initPredictor can skip the copy
 * and init once it is 1.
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

public class TestModule6 extends UniModule {

    /**
     * Configured by initPredictor and used by createSuccessResponse; it lives as long as the
     * module instance.
     */
    Native predictor = new Native();
    /**
     * Becomes 1 only at the end of initPredictor; while it is 1, initPredictor does nothing.
     */
    int initflag = 0;

    /**
     * Copies the pico_640 model directory and the QR label list from assets into the cache
     * directory and passes their paths to predictor.init; detect calls it before every detection.
     */
    @UniJSMethod(uiThread = false)
    public void initPredictor(){
        if (initflag == 1) {
            return;
        }
        Context context = mUniSDKInstance.getContext();

        String model_path = context.getCacheDir() + "/models/pico_640";
        DIYUtils.copyDirectoryFromAssets(context, "models/pico_640", model_path);

        String label_path = context.getCacheDir() + "/labels/640_qr_triple_label_list.txt";
        // The label file is copied beside the model so init gets a real filesystem path for both.
        DIYUtils.copyFileFromAssets(context, "labels/640_qr_triple_label_list.txt", label_path);


        boolean state = predictor.init(
                model_path,
                label_path,
                1,
                "LITE_POWER_HIGH",
                640,
                640,
                PredictorSettingPico640.inputMean,
                PredictorSettingPico640.inputStd,
                0.7F
        );

        if (state) {
            return;
        }

        initflag = 1;
    }


    @UniJSMethod(uiThread = false)
    public void detect(JSONObject options, UniJSCallback callback){

        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        // init predictor
        initPredictor();

        // 1. Get image path from options
        String imagePath = options.getString("path");
        Log.e(TAG, "imagePath: " + imagePath);
        // A null or empty path ends here with an error response.
        if (imagePath == null || imagePath.isEmpty()) {
            callback.invoke(createErrorResponse("Invalid path format"));
            return;
        }
        // Remove file:// prefix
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
     * The bounds-only decode reads just the header; a non-positive width or height means the file
     * is missing or not an image. Any exception thrown by createSuccessResponse, such as a failed
     * full decode, is caught and reported as "Error loading local image: " plus its message.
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
     * The content stream is closed right after the bounds decode. Any Exception is turned into an
     * error response, as for local files.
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
     * Decodes the whole image, reserves two cache PNGs from one timestamp, and lets
     * predictor.process fill them. Whatever process returns, state_code is added to the reply and
     * image_path2 names the qr file. image_path is the first file on success, and the caller's own
     * path otherwise.
     */
    private JSONObject createSuccessResponse(int width, int height, String path) throws IOException {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("width", width);
        result.put("height", height);

        // create two tmp files
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        File cache_dir = mUniSDKInstance.getContext().getCacheDir();
        String time_str = sdf.format(new Date());
        String file_prefix = "pic_" + time_str + "_";
        // Same timestamp as the main file plus "qr", so the two outputs of one call can be matched
        // by name.
        String file_prefix_qr = "pic_" + time_str + "_" + "qr";

        File tmp_image_file = null;
        File tmp_image_file_qr = null;
        try {
            tmp_image_file = File.createTempFile(file_prefix, ".png", cache_dir);
            tmp_image_file_qr = File.createTempFile(file_prefix_qr, ".png", cache_dir);
        } catch (IOException e) {
            Log.e(TAG, "cant createTempFile ");
            return createErrorResponse("Cant create temp file: " + e.getMessage());
        }

        String outputImagePath = tmp_image_file.getAbsolutePath();
        String outputImagePathQR = tmp_image_file_qr.getAbsolutePath();


        // decode
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Full ARGB_8888 decode, four bytes per pixel, unlike the bounds-only pass in the
        // handlers.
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
            // Both reserved files are deleted before returning so a missing input leaves no empty
            // PNGs.
            if (!file.exists()) {
                tmp_image_file.delete();
                tmp_image_file_qr.delete();
                return createErrorResponse("File not found: " + path);
            }

            // try image
            image_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
        }
        if (image_bitmap == null) {
            tmp_image_file.delete();
            tmp_image_file_qr.delete();
            // Thrown rather than returned, so the handler's catch builds the error response from
            // this message.
            throw new RuntimeException("Failed to decode bitmap");
        }

        // process image
        int[] stateCode = new int[1];
        // The main and qr output paths are passed separately here; stateCode is a one-element
        // array read back after the call.
        boolean process_state = predictor.process(image_bitmap, outputImagePath, outputImagePathQR, stateCode);
        Log.e("结果", "处理状态: " + process_state + "，stateCode: " + stateCode[0]);
        // The state code is returned to the page in both branches, not only logged.
        result.put("state_code", stateCode[0]);

        if (process_state){
            result.put("image_path", outputImagePath);
            result.put("image_path2", outputImagePathQR);
            Log.e(TAG, "MODIFIED:" + outputImagePath);
        } else{
            result.put("image_path", path);
            // image_path2 is set to the qr temp path even when process returns false.
            result.put("image_path2", outputImagePathQR);
            Log.e(TAG, "NO MODIFIED");
        }


        Log.e(TAG, "width: " + width);
        Log.e(TAG, "height: " + height);

        return result;
    }

    /**
     * Shared error shape: success false and a message, with none of the success keys.
     */
    private JSONObject createErrorResponse(String errorMessage) {
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("error", errorMessage);
        return error;
    }

    private final static String TAG = "TestModule6";
}
