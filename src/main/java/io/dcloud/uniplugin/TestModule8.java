package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TestModule8 extends UniModule {
    private static final String TAG = "TestModule8";

    /**
     * With uiThread = false the bridge runs this method off the UI thread, so the blocking decode
     * and file I/O here do not stall the interface; the callback is invoked once on every path.
     */
    @UniJSMethod(uiThread = false)
    public void decodeQRCode(JSONObject options, UniJSCallback callback) {
        String imagePath = options.getString("path");
        Log.e(TAG, "imagePath: " + imagePath);
        // A missing or empty "path" key is rejected before any I/O.
        if (imagePath == null || imagePath.isEmpty()) {
            callback.invoke(createErrorResponse("Invalid path format"));
            return;
        }

        // 处理 file:// 前缀
        String resolvedPath = imagePath;
        if (resolvedPath.startsWith("file://")) {
            resolvedPath = resolvedPath.substring(7);
        }

        Bitmap bitmap;
        try {
            bitmap = loadBitmapSafely(resolvedPath, callback);
            // A null bitmap means loadBitmapSafely has already sent the error through the
            // callback, so returning here avoids a second reply.
            if (bitmap == null) return;
        } catch (Exception e) {
            callback.invoke(createErrorResponse("Error loading image: " + e.getMessage()));
            return;
        }

        try {
            // 输出原始图片尺寸
            try {
                Log.e(TAG, "Input image size: " + bitmap.getWidth() + " x " + bitmap.getHeight() + " (original: " + imagePath + ")");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get input image size: " + e.getMessage());
            }
            Log.e(TAG, "000000000 - start detection" );
            // detectQRCodesAndDraw returns a result or throws, so finding zero codes still leads
            // to a success response with an empty results array.
            DetectionResult detection = detectQRCodesAndDraw(bitmap);
            Log.e(TAG, "111111111 - detection finished");
            if (detection == null) {
                Log.e(TAG, "Failed to detect anything");
                callback.invoke(createErrorResponse("Detection failed"));
                return;
            }

            // The annotated image is the processed greyscale copy, so it can be smaller than the
            // source file, and all reported coordinates refer to its pixels.
            String savedPath = saveBitmapToCache(detection.annotatedBitmap, mUniSDKInstance.getContext());
            if (savedPath == null) {
                Log.e(TAG, "Failed to save annotated image");
                callback.invoke(createErrorResponse("Failed to save annotated image"));
                return;
            }

            // ===== 详尽的控制台打印，便于调试 =====
            try {
                // The debug dump sits in its own try so a failure while formatting it cannot stop
                // the response from being sent.
                StringBuilder dbg = new StringBuilder();
                dbg.append("Detected items: ").append(detection.items.size()).append(" ");
                int idx = 0;
                for (DetectedItem it : detection.items) {
                    dbg.append("#").append(idx).append(" text=").append(it.text == null ? "" : it.text);
                    dbg.append(" format=").append(it.formatName == null ? "" : it.formatName);
                    dbg.append(" bounds=(").append(it.left).append(",").append(it.top).append(",").append(it.right).append(",").append(it.bottom).append(")");
                    dbg.append(" points=");
                    dbg.append("[");
                    for (int i = 0; i < it.points.size(); i++) {
                        float[] p = it.points.get(i);
                        if (p == null || p.length < 2) continue;
                        dbg.append("(").append(p[0]).append(",").append(p[1]).append(")");
                        if (i < it.points.size() - 1) dbg.append(",");
                    }
                    dbg.append("] ");
                    idx++;
                }
                dbg.append("Annotated image path: file://").append(savedPath).append(" ");
                Log.e(TAG, "========== QR Decode Debug Info ===========");
                Log.e(TAG, dbg.toString());
                Log.e(TAG, "==========================================");
            } catch (Exception e) {
                Log.e(TAG, "Failed to log detection details: " + e.getMessage());
            }

            JSONObject resp = new JSONObject();
            resp.put("success", true);
            resp.put("path", "file://" + savedPath);
            resp.put("original_path", imagePath);
            // 构造结果数组
            JSONArray arr = new JSONArray();
            String qrText = "";
            for (DetectedItem it : detection.items) {
                JSONObject o = new JSONObject();
                o.put("text", it.text);
                // Overwritten on each pass, so "result" holds the text of the last listed code, or
                // "" when nothing was found.
                qrText = it.text;
                o.put("format", it.formatName);
                JSONObject b = new JSONObject();
                b.put("left", it.left);
                b.put("top", it.top);
                b.put("right", it.right);
                b.put("bottom", it.bottom);
                o.put("bounds", b);
                JSONArray pts = new JSONArray();
                // Points keep the order ZXing reported them in, the same order used to draw the
                // outline.
                for (float[] pt : it.points) {
                    JSONObject p = new JSONObject();
                    p.put("x", pt[0]);
                    p.put("y", pt[1]);
                    pts.add(p);
                }
                o.put("points", pts);
                arr.add(o);
            }

            resp.put("results", arr);
            Log.e(TAG,"qr_text: " + qrText);
            resp.put("result", qrText);
            callback.invoke(resp);
            return;
        } catch (Exception e) {
            // Any runtime failure during detection, including the RuntimeException raised on
            // pixel-array OOM, ends up here as a single error reply.
            callback.invoke(createErrorResponse("Error detecting QR code: " + e.getMessage()));
        }
    }

      // 兼容 content:// URI 与普通绝对路径：先只读取边界校验图片有效，再按 ARGB_8888 完整解码；失败时通过 callback 返回错误并返回 null
      private Bitmap loadBitmapSafely(String path, UniJSCallback callback) throws IOException {
        // 如果是 content:// 形式的 URI，使用 ContentResolver 读取以避免直接文件路径读取问题
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            Context ctx = mUniSDKInstance.getContext();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The bounds pass consumes its stream, so a second stream is opened below for the real
            // decode.
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            if (is == null) {
                callback.invoke(createErrorResponse("Unable to open content URI"));
                return null;
            }
            BitmapFactory.decodeStream(is, null, opts);
            is.close();

            // With inJustDecodeBounds no pixels are allocated; a non-positive width or height
            // means the data could not be recognised as an image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                callback.invoke(createErrorResponse("Failed to read image bounds from content URI"));
                return null;
            }

            BitmapFactory.Options bitopts = new BitmapFactory.Options();
            bitopts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitopts.inJustDecodeBounds = false;
            // The sample size comes from the bounds pass, so large photos are decoded at a
            // fraction of their size instead of in full.
            bitopts.inSampleSize = sampleSize(opts);
            InputStream is2 = ctx.getContentResolver().openInputStream(uri);
            if (is2 == null) {
                callback.invoke(createErrorResponse("Unable to open content URI for decoding"));
                return null;
            }
            Bitmap bmp = BitmapFactory.decodeStream(is2, null, bitopts);
            is2.close();
            // The callback has already been told about the failure, and the null returned tells
            // the caller not to reply again.
            if (bmp == null) {
                callback.invoke(createErrorResponse("Failed to decode image from content URI"));
            }
            return bmp;
        } else {
            // 普通绝对路径:
             File file = new File(path);
                // Missing files and directories are rejected up front, so BitmapFactory is only
                // handed regular paths.
                if (!file.exists()) {
                    callback.invoke(createErrorResponse("File not found: " + path));
                    return null;
                }
                if (file.isDirectory()) {
                    callback.invoke(createErrorResponse("Path is a directory, expected a file: " + path));
                    return null;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // Same two-pass scheme as the content branch: read the dimensions only, then
                // decode with a sample size.
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

                if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                    callback.invoke(createErrorResponse("Failed to read local image bounds"));
                    return null;
                }

                BitmapFactory.Options bitopts = new BitmapFactory.Options();
                bitopts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitopts.inJustDecodeBounds = false;
                bitopts.inSampleSize = sampleSize(opts);
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), bitopts);
                if (bmp == null) {
                    callback.invoke(createErrorResponse("Failed to decode local image"));
                }
                return bmp;
        }
    }

    // The largest power of two that keeps the longer side at 1600 px or more once decoded:
    // detection scales it down to 1600 anyway, and a full-size photo may not fit in memory.
    private static int sampleSize(BitmapFactory.Options bounds) {
        // Example: for 4000x3000, 4000/2 = 2000 is still at least 1600, so the size becomes 2;
        // 4000/4 = 1000 is below, so the loop stops. The image decodes to 2000x1500, and detection
        // then scales it to 1600x1200.
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1600) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
    /**
     * One found code: its text, the ZXing format name, the axis-aligned box around its result
     * points, and the points themselves, all in processed-image pixels.
     */
    private static class DetectedItem {
        String text;
        String formatName;
        float left, top, right, bottom;
        List<float[]> points = new ArrayList<>();
    }

    /**
     * Output of detectQRCodesAndDraw: the annotated bitmap plus one item for each decoded result
     * that had at least one point.
     */
    private static class DetectionResult {
        Bitmap annotatedBitmap;
        List<DetectedItem> items = new ArrayList<>();
    }

    // 辅助方法：将 Bitmap 保存到缓存目录并返回绝对路径
    private String saveBitmapToCache(Bitmap bitmap, Context context) {
        try {
            // Files go to the app's private cache directory; a millisecond timestamp makes the
            // name unique for each call.
            File dir = context.getCacheDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String fileName = "qr_annotated_" + System.currentTimeMillis() + ".jpg";
            File f = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(f);
            // JPEG at quality 90 keeps the file small. Any exception, including a failed open, is
            // logged and turned into a null return that the caller reports as an error.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            Log.e(TAG, "Saved annotated image: " + f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG,"saveBitmapToCache error: " + e.getMessage());
            return null;
        }
    }

    // 使用 ZXing 的 MultiFormatReader 同时尝试识别多个码
    private DetectionResult detectQRCodesAndDraw(Bitmap bitmap) throws Exception {
        // Timestamps taken along the way feed the per-step timing log at the end.
        long t0 = System.currentTimeMillis();
        Log.e(TAG, "detectQRCodesAndDraw enter \u2014 src size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        // 先对输入 bitmap 做下采样保护，避免因为上游未缩放导致大分配
        Bitmap src = bitmap;
        boolean didDownsample = false;
        try {
            int maxSide = 1600; // 可根据需要调整
            int w0 = bitmap.getWidth();
            int h0 = bitmap.getHeight();
            // Example: 2000x1500 gives s = 1600/2000 = 0.8, so the new size is 1600x1200.
            // Math.max(1, ...) keeps a very thin image from rounding down to zero width or height.
            if (Math.max(w0, h0) > maxSide) {
                double s = (double) maxSide / Math.max(w0, h0);
                int nw = Math.max(1, (int) Math.round(w0 * s));
                int nh = Math.max(1, (int) Math.round(h0 * s));
                Log.e(TAG, "Downsampling input bitmap from " + w0 + "x" + h0 + " to " + nw + "x" + nh);
                src = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                didDownsample = true;
            }
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM during downsample: " + oom.getMessage());
            // 强行使用原始 bitmap（但可能抛 OOM）
        } catch (Exception e) {
            Log.e(TAG, "Exception during downsample: " + e.getMessage());
           // 强行继续使用原始 bitmap
        }
        // 增强处理：将 RGBA -> 灰度并拉伸对比度，再使用 3x3 盒子滤波做平滑
        try {
            // Preprocessing works on its own copy and falls back to its input on OOM, so src is
            // replaced only by a usable result.
            Bitmap processed = preprocessImageForQRCode(src);
            if (processed != null) {
                src = processed;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Preprocessing failed: " + t.getMessage());
            // 如果预处理失败就继续用原图
        }


        long tScaledStart = System.currentTimeMillis() ;
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // The whole frame is read into one int array. At the 1600x1200 cap that is 1,920,000 ints,
        // and an OOM here aborts detection with a RuntimeException.
        final int pixelCount = srcW * srcH;
        int[] pixels;
        try {
            pixels = new int[pixelCount];
            src.getPixels(pixels, 0, srcW, 0, 0, srcW, srcH);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM when allocating pixels array: " + oom.getMessage());
            throw new RuntimeException("Image too large or OOM while extracting pixels");
        }
        long pixelsDone = System.currentTimeMillis();
        long pixelsTime = pixelsDone - tScaledStart;
        Log.e(TAG, "getPixels done, time=" + pixelsTime + "ms");

        // The luminance plane is built once and shared by both decode attempts below.
        RGBLuminanceSource source = new RGBLuminanceSource(srcW, srcH, pixels);

        long lumDone = System.currentTimeMillis();
        long lumTime = lumDone - pixelsDone;
        Log.e(TAG, "LuminanceSource built, time=" + lumTime + "ms");

        // 使用 HybridBinarizer / try 两次策略
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        possibleFormats.add(BarcodeFormat.QR_CODE);
        // Only QR_CODE is allowed, so other barcode types are not reported even when visible: the
        // single decode keeps these hints (decodeWithState), and the multiple reader is handed them.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        // The hints must be set before decodeWithState, which reuses the reader's stored hints
        // instead of taking new ones.
        multiFormatReader.setHints(hints);

        // 先用单码解码快速尝试（捕获异常以避免整体崩溃）
        Result[] results = new Result[0];
        try {
            long tDecodeStart0 = System.currentTimeMillis();
            Result single = null;
            try {
                // NotFoundException only means no code was found; other throwables fall to the
                // outer catch so one bad decode does not abort detection.
                single = multiFormatReader.decodeWithState(binaryBitmap);
            } catch (NotFoundException nfe) {
                single = null;
            }
            long tDecodeEnd0 = System.currentTimeMillis();
            Log.e(TAG, "innerReader.decode time=" + (tDecodeEnd0 - tDecodeStart0) + "ms, res=" + (single == null ? "null" : single.getText()));
            if (single != null) {
                results = new Result[]{single};
            }
        } catch (Throwable t) {
            // 捕获 ZXing 在解码时可能抛出的非常规异常，避免闪退
            Log.e(TAG, "innerReader.decode threw: " + t.getClass().getName() + " / " + t.getMessage());
            results = new Result[0];
        }

        // the actual multi-decode work, run it in a background thread with timeout to avoid blocking;
        // it finds every code, so it runs after a quick hit too, and the quick result stays when it finds nothing
        Result[] quickResults = results;
        {
            // A new single-thread executor is made for each call and shut down in the finally
            // block below, so no worker outlives the call.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            final GenericMultipleBarcodeReader multiReader = new GenericMultipleBarcodeReader(multiFormatReader);
            // The task uses binaryBitmap and hints from the enclosing scope; multiReader wraps the
            // same MultiFormatReader that already has the QR-only hints.
            Future<Result[]> future = executor.submit(new Callable<Result[]>() {
                @Override
                public Result[] call() throws Exception {
                    Log.e(TAG, "multiReader.decodeMultiple thread started");
                    try {
                        Result[] r = multiReader.decodeMultiple(binaryBitmap, hints);
                        return (r == null) ? new Result[0] : r;
                    } catch (NotFoundException e) {
                        return new Result[0];
                    }
                }
            });

            try {
                // wait up to 8 seconds for multi-decoding
                results = future.get(8000, TimeUnit.MILLISECONDS);
                Log.e(TAG, "multiReader.decodeMultiple returned count=" + (results == null ? 0 : results.length));
            } catch (TimeoutException te) {
                Log.e(TAG, "multiReader.decodeMultiple timed out after 8000ms");
                // cancel(true) interrupts the worker; a timeout keeps only the quick result, and is
                // not reported as an error.
                future.cancel(true);
                results = new Result[0];
            } catch (ExecutionException ee) {
                Log.e(TAG, "multiReader.decodeMultiple execution exception: " + ee.getCause());
                results = new Result[0];
            } catch (InterruptedException ie) {
                Log.e(TAG, "multiReader.decodeMultiple interrupted");
                results = new Result[0];
            } finally {
                // shutdownNow interrupts the worker if it is still running and releases the
                // executor's thread.
                executor.shutdownNow();
            }
        }
        // When the multiple reader finds nothing, times out or fails, the single quick result, if
        // any, is what gets drawn and returned.
        if (results == null || results.length == 0) {
            results = quickResults;
        }

        long tDrawStart = System.currentTimeMillis();
        // Prepare copy for drawing
        Bitmap copy;
        try {
            // Annotations go onto a mutable copy so the processed source is left untouched.
            copy = src.copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM copying bitmap for annotation: " + oom.getMessage());
            // On OOM a blank bitmap of the same size is used, so the outlines are drawn without
            // the image underneath.
            copy = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // Line width scales with the shorter side: 1200/200 = 6 px for a 1600x1200 image, never
        // below 4 px.
        paint.setStrokeWidth(Math.max(4, Math.min(srcW, srcH) / 200)); // 更容易看到的线宽
        paint.setAntiAlias(true);
        paint.setColor(0xFF00AA00); // 绿色

        // 半透明填充颜色，便于视觉强调（在画四边形时使用）
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 0x55 lets the code show through the tinted area.
        fillPaint.setColor(0x5500AA00); // 半透明绿色（带 alpha）

        DetectionResult result = new DetectionResult();
        result.annotatedBitmap = copy;

        if (results != null) {
            for (Result r : results) {
                // Results with no points cannot be placed on the image, so they are dropped from
                // both the drawing and the response.
                if (r == null) continue;
                ResultPoint[] pts = r.getResultPoints();
                if (pts == null || pts.length == 0) continue;
                DetectedItem item = new DetectedItem();
                item.text = r.getText();
                item.formatName = (r.getBarcodeFormat() != null) ? r.getBarcodeFormat().toString() : "UNKNOWN";
                // bounding box
                float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = Float.MIN_VALUE, bottom = Float.MIN_VALUE;
                for (ResultPoint p : pts) {
                    if (p == null) continue;
                    float x = p.getX();
                    float y = p.getY();
                    item.points.add(new float[]{x, y});
                    if (x < left) left = x;
                    if (y < top) top = y;
                    if (x > right) right = x;
                    if (y > bottom) bottom = y;
                }
                item.left = left;
                item.top = top;
                item.right = right;
                item.bottom = bottom;

                // 画一个实心四边形（填充）+ 描边，显得更醒目
                if (pts.length >= 3) {
                    Path path = new Path();
                    path.moveTo(pts[0].getX(), pts[0].getY());
                    for (int i = 1; i < pts.length; i++) {
                        // Null points after the first are skipped, so the polygon simply joins the
                        // remaining ones.
                        if (pts[i] != null) path.lineTo(pts[i].getX(), pts[i].getY());
                    }
                    path.close();
                    canvas.drawPath(path, paint);
                    // The stroke is drawn first and the translucent fill second, on the same path.
                    canvas.drawPath(path, fillPaint);
                } else {
                    RectF rf = new RectF(left, top, right, bottom);
                    canvas.drawRect(rf, paint);
                    canvas.drawRect(rf, fillPaint);
                }

                // 在角落画文字，颜色与框相同并自动调大字体让文字更清晰
                if (item.text != null && !item.text.isEmpty()) {
                    Paint tp = new Paint();
                    tp.setColor(0xFF00AA00);
                    // Text size also scales with the shorter side: 1200/40 = 30 px, never below 20
                    // px.
                    tp.setTextSize(Math.max(20, Math.min(srcW, srcH) / 40));
                    tp.setAntiAlias(true);
                    float tx = left;
                    // Drawn 8 px above the box's top edge, clamped to 0 so text for a code at the
                    // top of the image still starts inside it.
                    float ty = Math.max(top - 8, 0);
                    canvas.drawText(item.text, tx, ty, tp);
                }

                result.items.add(item);
            }
        }
        long tDrawEnd = System.currentTimeMillis();
        long tDrawTime = tDrawEnd - tDrawStart;
        // The "decode" figure runs from the end of the luminance step to the start of drawing, so
        // it covers binarizer setup and both decode attempts.
        Log.e(TAG, "detectQRCodesAndDraw exit \u2014 total=" + (tDrawEnd - t0) + "ms (downsample=" + didDownsample + ")"
                + " steps: downsample=" + (tScaledStart - t0) + "ms, pixels=" + pixelsTime + "ms, lum=" + lumTime + "ms, decode=" + (tDrawStart - lumDone) + "ms, draw=" + tDrawTime + "ms");

        return result;
    }

    /**
     * 对 bitmap 进行灰度与对比度预处理并用 3x3 盒子滤波做平滑。输入为 null 时返回 null，复制失败时返回原图。
     */
    private Bitmap preprocessImageForQRCode(Bitmap src) {
        // Both branches copy into a mutable ARGB_8888 bitmap, so the caller's bitmap is never
        // modified here.
        if (src == null) return null;
        Bitmap out;
        try {
            // 统一为 ARGB_8888 以便读取像素
            if (src.getConfig() != Bitmap.Config.ARGB_8888) {
                out = src.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                out = src.copy(Bitmap.Config.ARGB_8888, true); // 复制以便安全处理
            }
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM in preprocess copy: " + oom.getMessage());
            return src;
        }
        if (out == null) return src;

        int w = out.getWidth();
        int h = out.getHeight();
        int total = w * h;
        int[] pixels = new int[total];
        out.getPixels(pixels, 0, w, 0, 0, w, h);

        // 第一遍：灰度化
        for (int i = 0; i < total; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            // BT.601 luma weights turn each RGB pixel into one grey value from 0 to 255.
            double y = 0.299 * r + 0.587 * g + 0.114 * b;

            // 对比度拉伸：先以 128 为中心做线性缩放
            double centered = y - 128.0;
            // 增益因子 (1.6) 提高对比度
            double gain = 1.6;
            double lifted = centered * gain + 128.0;
            // 再放大一倍并整体负偏移
            lifted = lifted * 2.0 - 204.0;

            int enhancedY = (int) Math.round(lifted);
            if (enhancedY < 0) enhancedY = 0;
            if (enhancedY > 255) enhancedY = 255;

            // All three channels get the same value and alpha is forced opaque, which
            // boxBlurGrayscale relies on when it reads only the low byte.
            pixels[i] = Color.argb(255, enhancedY, enhancedY, enhancedY);
        }

        // 第二遍：3x3 盒子滤波（简单均值滤波）
        int[] tmp = boxBlurGrayscale(pixels, w, h);
        out.setPixels(tmp, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * 对已灰度像素进行 3x3 盒子滤波（边缘处只对图内像素取平均），返回新像素数组（假设输入为灰度 ARGB）
     */
    private int[] boxBlurGrayscale(int[] src, int w, int h) {
        // The result goes into a new array because each output pixel must be averaged from
        // unblurred neighbours.
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - 1);
            int y1 = Math.min(h - 1, y + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - 1);
                int x1 = Math.min(w - 1, x + 1);
                int sum = 0;
                int count = 0;
                for (int sy = y0; sy <= y1; sy++) {
                    for (int sx = x0; sx <= x1; sx++) {
                        int v = src[sy * w + sx] & 0xFF; // 灰度像素三通道相同，取最低字节即可
                        sum += v;
                        count++;
                    }
                }
                // The neighbourhood is clipped at the image edges, so a corner pixel averages 4
                // values, an edge pixel 6 and an interior pixel 9. The integer division rounds
                // down.
                int avg = sum / count;
                dst[y * w + x] = Color.argb(255, avg, avg, avg);
            }
        }
        return dst;
    }

    // 简化自定义 LuminanceSource：按 RGB 平均值生成亮度数组
    private static final class RGBLuminanceSource extends LuminanceSource {
        private final byte[] luminances;

        /**
         * Each pixel's luminance is the plain mean of R, G and B; after preprocessing the channels
         * are equal, so this is just the grey value.
         */
        protected RGBLuminanceSource(int width, int height, int[] pixels) {
            super(width, height);
            int len = width * height;
            this.luminances = new byte[len];
            for (int i = 0; i < len; i++) {
                int r = (pixels[i] >> 16) & 0xff;
                int g = (pixels[i] >> 8) & 0xff;
                int b = pixels[i] & 0xff;
                // 简单平均灰度，alpha 被忽略
                int y = (r + g + b) / 3;
                // Values from 128 to 255 become negative bytes; ZXing reads luminance bytes as
                // unsigned, so nothing is lost.
                luminances[i] = (byte) y;
            }
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            // A caller-supplied row is reused only if it is long enough. The row starts at offset
            // y * width in the packed array.
            if (row == null || row.length < getWidth()) row = new byte[getWidth()];
            System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
            return row;
        }

        @Override
        public byte[] getMatrix() {
            // Returns the backing array itself, not a copy, and its layout is the row-major
            // width*height plane.
            return luminances;
        }

        // The multiple-code reader looks for more codes in the parts of the image around each one
        // it found, so it needs to crop.
        private RGBLuminanceSource(int width, int height, byte[] luminances) {
            super(width, height);
            this.luminances = luminances;
        }

        @Override
        public boolean isCropSupported() {
            return true;
        }

        @Override
        public LuminanceSource crop(int left, int top, int width, int height) {
            // Each cropped row is copied from the parent's packed array into a new compact array,
            // so the child's width matches its data.
            byte[] cropped = new byte[width * height];
            for (int y = 0; y < height; y++) {
                System.arraycopy(luminances, (top + y) * getWidth() + left, cropped, y * width, width);
            }
            return new RGBLuminanceSource(width, height, cropped);
        }
    }

     /**
      * Every error reply has the same shape: success=false plus a message in "error".
      */
     private JSONObject createErrorResponse(String errorMessage) {
            JSONObject response = new JSONObject();
            response.put("success", false);
            response.put("error", errorMessage);
            return response;
        }

}
