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

public class TestModule9 extends UniModule {

    /**
     * One predictor serves every call: initPredictor sets it up and createSuccessResponse runs
     * process on it.
     */
    Native predictor = new Native();
    /**
     * Once this is 1, initPredictor returns at once; only a false result from init sets it.
     */
    int initflag = 0;
    private static final String TAG = "TestModule9";


    /**
     * 将模型和标签文件复制到缓存目录并初始化预测器
     */
    @UniJSMethod(uiThread = false)
    public void initPredictor() {
        // While initflag is 0, each detect call copies the assets and calls init again.
        if (initflag == 1) {
            return;
        }
          // 获取Android应用缓存目录
        Context context = mUniSDKInstance.getContext();
        // Android assets live inside the APK, so the model and label list are copied to real files
        // under the cache dir to give init plain filesystem paths.
        String modelDir = context.getCacheDir() + "/models/pico_800";
        DIYUtils.copyDirectoryFromAssets(context ,"models/pico_800", modelDir);
        String label_file = context.getCacheDir() + "/labels/800_duo_label_list.txt";
        DIYUtils.copyFileFromAssets(context, "labels/800_duo_label_list.txt", label_file);
        boolean initState = predictor.init(
                modelDir,  // 模型地址
                label_file,  // 模型的标签地址
                1,  // 模型运行的cpu核心数
                "LITE_POWER_HIGH",  // cpu模式
                800,  // 模型的输入宽度
                800,  // 模型的输入高度
                PredictorSettingPico800.inputMean,  // 模型均值
                PredictorSettingPico800.inputStd,  // 模型标准差
                0.7F  // 模型得分阈值
        );
        // init 返回 false 时置位标志，之后不再初始化
        if (!initState) {
            // A true result leaves initflag at 0.
            initflag = 1;
        }
    }

    // 先初始化模型，再按路径类型处理图片
    @UniJSMethod (uiThread = false)
    public void detect(JSONObject options, UniJSCallback callback) {

        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        // Runs before the path is checked, so even an invalid request passes through
        // initialization.
        initPredictor();
        
        // 从options中获取图片路径
        String imagePath = options.getString("path");
        Log.e(TAG, "imagePath: "+imagePath);
        
        // A missing "path" key gives null from getString; null and "" both get an error response
        // with no decoding.
        if (imagePath == null || imagePath.isEmpty()) {
            callback.invoke(createErrorResponse("Invalid path format"));
            return;
        }
        
        // 处理 file:// 协议
        if (imagePath.startsWith("file://")) {
            imagePath = imagePath.substring(7);
        }
        
        // 处理内容URI（如相册图片）
        if (imagePath.startsWith("content://")) {
            handleContentUri(imagePath, callback);
        } else {
            // 处理本地文件路径
            handleLocalImage(imagePath, callback);
        }
    }
    
    /**
     * 处理本地图片文件
     */
    private void handleLocalImage(String imagePath, UniJSCallback callback) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled, and an unreadable file leaves them non-positive.
            BitmapFactory.decodeFile(imagePath, options);   // 只读取图片尺寸
            
            if (options.outWidth > 0 && options.outHeight > 0) {
                // createSuccessResponse may throw, e.g. on a failed decode; the catch below turns
                // that into an error response.
                JSONObject result = createSuccessResponse(options.outWidth, options.outHeight, imagePath);
                callback.invoke(result);
            } else {
                callback.invoke(createErrorResponse("Failed to load local image"));
            }
        } catch (Exception e) {
            callback.invoke(createErrorResponse("Error loading local image: " + e.getMessage()));
        }
    }
    
    /**
     * 处理内容URI（如相册图片）
     */
    private void handleContentUri(String imagePath, UniJSCallback callback) {
        try {
            Uri uri = Uri.parse(imagePath);
            InputStream inputStream = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            // 从ContentURI获取输入流
            inputStream = mUniSDKInstance.getContext().getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                // The stream is closed in finally, so it is released even when decoding throws.
                inputStream.close();
            }
            
            // Same bounds check as for local files: non-positive sizes mean the stream held no
            // decodable image.
            if (options.outWidth > 0 && options.outHeight > 0) {
                JSONObject result = createSuccessResponse(options.outWidth, options.outHeight, imagePath);
                callback.invoke(result);
            } else {
                callback.invoke(createErrorResponse("Failed to load content image"));
            }
        } catch (Exception e) {
            callback.invoke(createErrorResponse("Error reading content URI: " + e.getMessage()));
        }
    }
    
    /**
     * 创建成功响应
     */
    private JSONObject createSuccessResponse(int width, int height, String imagePath) throws IOException {
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("width", width);
        response.put("height", height);

        // The timestamp prefix plus the random part added by createTempFile keeps names unique,
        // e.g. "pic_<yyyy_MM_dd_HH_mm_ss>_<digits>.png".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        // 使用 getCacheDir() 获取缓存目录
        File cacheDir = mUniSDKInstance.getContext().getCacheDir();

        File imageFile = null;
        String prefix = "pic_" + sdf.format(new Date()) + "_";
        String suffix =  ".png";

        try {
            // 参数说明：
            // prefix: 文件名前缀（至少3个字符）
            // suffix: 文件名后缀
            // directory: 存储目录（null表示系统临时目录）
            imageFile = File.createTempFile(prefix, suffix, cacheDir);
        } catch (IOException e) {
            Log.e(TAG, "cant createTempFile ");
            // This error object is returned normally, so the caller passes it to the callback like
            // a success response.
            return createErrorResponse("Cant create temp file: " + e.getMessage());
        }
        String outPath = imageFile.getAbsolutePath();


        BitmapFactory.Options options = new BitmapFactory.Options();
        // A full decode this time, with 4 bytes per pixel, since process needs real pixels and not
        // just bounds.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        
        // Get the source image bitmap
        Bitmap sourceBitmap;
        if (imagePath.startsWith("content://")) {
            // A content URI is no file path: its image is read through the ContentResolver.
            try (InputStream in = mUniSDKInstance.getContext().getContentResolver().openInputStream(Uri.parse(imagePath))) {
                sourceBitmap = BitmapFactory.decodeStream(in, null, options);
            }
        } else {
            File imgFile = new File(imagePath);
            if (!imgFile.exists()) {
                // Removes the empty temp file so a failed request leaves nothing in the cache dir.
                imageFile.delete();
                return createErrorResponse("File not found: " + imagePath);
            }

            sourceBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        }
        // Both handleLocalImage and handleContentUri catch this exception and return it as an
        // error response.
        if (sourceBitmap == null) {
            // Handle error - bitmap couldn't be decoded
            imageFile.delete();
            throw new RuntimeException("Failed to decode bitmap");
        }


        // A one-element array serves as an out parameter that process fills with its status code.
        int[] stateCode = new int[1];
        // Process the image
        boolean processState = predictor.process(sourceBitmap, outPath, outPath, stateCode);
        
        // 日志输出处理结果
        Log.e("结果", "处理状态: " + processState + "，stateCode: " + stateCode[0]);
         // state_code is stored whatever processState is, so the caller always gets the
         // predictor's code.
         response.put("state_code",stateCode[0]);
        if (processState) {
            response.put("image_path",outPath);
            Log.e(TAG,  "MODIFIED:" + outPath);
        } else {
            response.put("image_path",imagePath);
            Log.e(TAG,  "NO MODIFIED");
        }

        Log.e(TAG, "width: "+ width);
        Log.e(TAG, "height: "+ height);
        
        return response;
    }
    
    /**
     * 创建错误响应
     */
    private JSONObject createErrorResponse(String errorMessage) {
        // Every failure uses this shape: success false plus an error text, with no width, height
        // or state_code.
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("error", errorMessage);
        return response;
    }
    
}
