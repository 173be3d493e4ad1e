package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

/**
 * Uses the inherited mUniSDKInstance as its only source of an Android Context, both to open
 * content URIs and to find the cache directory.
 */
public class TestModule7 extends UniModule {

    private static final String TAG = "TestModule7";

    /**
     * The annotation asks the bridge not to run this on the UI thread, which matters because
     * decoding can take up to the 8-second worker limit plus image loading. Each early exit
     * answers the callback with an object whose success is false before returning.
     */
    @UniJSMethod(uiThread = false)
    public void decodeQRCode(JSONObject options, UniJSCallback callback) {
        // A missing key gives null here, and it is rejected the same way as an empty string.
        String imagePath = options.getString("path");
        Log.e(TAG, "imagePath: " + imagePath);
        if (imagePath == null || imagePath.isEmpty()) {
            callback.invoke(createErrorResponse("Invalid path format"));
            return;
        }

        // Unify imagePath processing (file:// or content:// or absolute path)
        String actualPath = imagePath;
        if (imagePath.startsWith("file://")) {
            actualPath = imagePath.substring(7);
        }

        // Safely load bitmap as a software ARGB_8888 bitmap
        Bitmap src = null;
        try {
            // loadBitmapSafely reports its own failures through the callback and then returns
            // null. Exceptions it throws, such as an unopenable URI, are answered here instead.
            src = loadBitmapSafely(actualPath, callback);
        } catch (Exception e) {
            callback.invoke(createErrorResponse("Error loading image: " + e.getMessage()));
            return;
        }
        // A null bitmap means the callback has already been answered, so returning without
        // invoking it again avoids a second reply.
        if (src == null)
            return;

        // Log input image summary for debugging
        try {
            Log.e(TAG, "Input image size: " + src.getWidth() + " x " + src.getHeight() + " (original: " + imagePath
                    + ")");
        } catch (Exception e) {
            Log.e(TAG, "Failed to get input image size: " + e.getMessage());
        }

        try {
            Log.e(TAG, "000000000 - start detection");
            // Detect codes and draw annotations
            DetectionResult result = detectQRCodesAndDraw(src);
            Log.e(TAG, "111111111 - detection finished");
            if (result == null) {
                Log.e(TAG, "Failed to detect anything");
                callback.invoke(createErrorResponse("Detection failed"));
                return;
            }

            // Save annotated bitmap to disk and return path
            String savedPath = saveBitmapToCache(result.annotatedBitmap, mUniSDKInstance.getContext());
            if (savedPath == null) {
                Log.e(TAG, "Failed to save annotated image");
                callback.invoke(createErrorResponse("Failed to save annotated image"));
                return;
            }

            // Log raw detection info for debugging purposes
            try {
                // Builds one long log line so a detection run can be read in a single logcat
                // entry; failures here only log and never change the response.
                StringBuilder sb = new StringBuilder();
                sb.append("Detected items: ").append(result.items.size()).append(" ");
                int idx = 0;
                for (DetectedItem it : result.items) {
                    sb.append("#").append(idx).append(" ");
                    sb.append("text=").append(it.text == null ? "" : it.text).append(" ");
                    sb.append("format=").append(it.formatName == null ? "" : it.formatName).append(" ");
                    sb.append("bounds=(").append(it.left).append(",").append(it.top).append(",").append(it.right)
                            .append(",").append(it.bottom).append(")").append(" ");
                    sb.append("points=");
                    sb.append("[");
                    for (int i = 0; i < it.points.size(); i++) {
                        float[] p = it.points.get(i);
                        // Points are always float[2] from detection, but the guard keeps a
                        // malformed entry from aborting the whole log line.
                        if (p == null || p.length < 2)
                            continue;
                        sb.append("(")
                                .append(p[0])
                                .append(",")
                                .append(p[1])
                                .append(")");
                        if (i < it.points.size() - 1)
                            sb.append(",");
                    }
                    sb.append("] ");
                    idx++;
                }
                sb.append("Annotated image path: file://").append(savedPath).append(" ");
                Log.e(TAG, "========== QR Decode Debug Info ===========");
                Log.e(TAG, sb.toString());
                Log.e(TAG, "==========================================");
            } catch (Exception dbgEx) {
                Log.e(TAG, "Failed to log detection details: " + dbgEx.getMessage());
            }

            // Build response
            JSONObject response = new JSONObject();
            // Success responses carry path, original_path and a results array; error responses
            // from createErrorResponse carry only success and error.
            response.put("success", true);
            response.put("path", "file://" + savedPath);
            response.put("original_path", imagePath);

            JSONArray results = new JSONArray();
            for (DetectedItem it : result.items) {
                JSONObject obj = new JSONObject();
                obj.put("text", it.text);
                obj.put("format", it.formatName);
                JSONObject bounds = new JSONObject();
                bounds.put("left", it.left);
                bounds.put("top", it.top);
                bounds.put("right", it.right);
                bounds.put("bottom", it.bottom);
                obj.put("bounds", bounds);
                JSONArray pts = new JSONArray();
                // Each point was stored as a two-element array during detection, so indexing 0 and
                // 1 is in range.
                for (float[] p : it.points) {
                    JSONObject pt = new JSONObject();
                    pt.put("x", p[0]);
                    pt.put("y", p[1]);
                    pts.add(pt);
                }
                obj.put("points", pts);
                results.add(obj);
            }
            response.put("results", results);

            callback.invoke(response);
        } catch (Exception e) {
            // This also catches the RuntimeException that detection throws when it cannot allocate
            // the pixel array, so that failure reaches the JS side as an error message.
            callback.invoke(createErrorResponse("Error detecting QR code: " + e.getMessage()));
        }
    }

    /**
     * Holds the bitmap to save and one item for each result that had at least one result point;
     * items stay empty when nothing was found.
     */
    private static class DetectionResult {
        Bitmap annotatedBitmap;
        List<DetectedItem> items = new ArrayList<>();
    }

    /**
     * All coordinates are in working-bitmap pixels. left/top/right/bottom are the minimum and
     * maximum over the non-null result points.
     */
    private static class DetectedItem {
        String text;
        String formatName;
        float left;
        float top;
        float right;
        float bottom;
        List<float[]> points = new ArrayList<>(); // each element is float[2] {x, y}
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the image size without allocating pixels,
     * then a real decode uses the power-of-two sample size derived from it. Any null return has
     * already answered the callback.
     */
    private Bitmap loadBitmapSafely(String imagePath, UniJSCallback callback) throws IOException {
        if (imagePath.startsWith("content://")) {
            Uri uri = Uri.parse(imagePath);
            Context context = mUniSDKInstance.getContext();

            // First read bounds to verify decoding
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds pass consumes this stream, which is why a second stream is opened at the
            // decode step.
            InputStream boundsInputStream = context.getContentResolver().openInputStream(uri);
            if (boundsInputStream == null) {
                callback.invoke(createErrorResponse("Unable to open content URI"));
                return null;
            }
            BitmapFactory.decodeStream(boundsInputStream, null, options);
            boundsInputStream.close();

            // BitmapFactory reports a size of -1 when it cannot parse the data, so this catches
            // non-image content before a full decode is attempted.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                callback.invoke(createErrorResponse("Failed to read image bounds from content URI"));
                return null;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // use ARGB_8888 config to get a software bitmap
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inJustDecodeBounds = false;
            // For a 4000x3000 image this is 2, so the decode yields 2000x1500 and uses a quarter
            // of the full-size memory.
            decodeOptions.inSampleSize = sampleSize(options);
            InputStream decodeInputStream = context.getContentResolver().openInputStream(uri);
            if (decodeInputStream == null) {
                callback.invoke(createErrorResponse("Unable to open content URI for decoding"));
                return null;
            }
            Bitmap result = BitmapFactory.decodeStream(decodeInputStream, null, decodeOptions);
            decodeInputStream.close();
            if (result == null) {
                callback.invoke(createErrorResponse("Failed to decode image from content URI"));
            }
            return result;
        } else {
            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                callback.invoke(createErrorResponse("File not found: " + imagePath));
                return null;
            }
            if (imageFile.isDirectory()) {
                callback.invoke(createErrorResponse("Path is a directory, expected a file: " + imagePath));
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Same bounds-only pass as the content branch; decodeFile can reopen the file by path,
            // so no stream handling is needed.
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                callback.invoke(createErrorResponse("Failed to read local image bounds"));
                return null;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = sampleSize(options);
            Bitmap result = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), decodeOptions);
            if (result == null) {
                callback.invoke(createErrorResponse("Failed to decode local image"));
            }
            return result;
        }
    }

    // The largest power of two that keeps the longer side at 1600 px or more once decoded:
    // detection scales it down to 1600 anyway, and a full-size photo may not fit in memory.
    private static int sampleSize(BitmapFactory.Options bounds) {
        int sampleSize = 1;
        // Integer division makes this exact: 4000 px gives 4000/2=2000 (double to 2), then
        // 4000/4=1000 (stop), so 2. 3200 px stops at 2 with exactly 1600, and anything under 3200
        // px stays at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1600) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private String saveBitmapToCache(Bitmap bitmap, Context context) {
        try {
            // Files go to the app-private cache directory, so the platform may delete them later.
            File dir = context.getCacheDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name is made unique by its millisecond timestamp.
            String name = "qr_annotated_" + System.currentTimeMillis() + ".jpg";
            File file = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(file);
            // Use JPEG for smaller size; quality 90
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            Log.e(TAG, "Saved annotated image: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "saveBitmapToCache error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs downsample, pixel extraction, two-stage decoding and drawing in that order. It returns
     * coordinates in the working bitmap's pixel space, and it throws only when the pixel array
     * cannot be allocated.
     */
    private DetectionResult detectQRCodesAndDraw(Bitmap src) throws Exception {
        long t0 = System.currentTimeMillis();
        Log.e(TAG, "detectQRCodesAndDraw enter — src size: " + src.getWidth() + "x" + src.getHeight());

        // --- 0. Downsample input to limit memory/time ---
        final int MAX_DIM = 1600; // 可根据设备性能调小（1200/1000等）
        Bitmap working = src;
        boolean downsampled = false;
        try {
            int sw = src.getWidth();
            int sh = src.getHeight();
            int maxDim = Math.max(sw, sh);
            if (maxDim > MAX_DIM) {
                // For a 2000x1500 input the scale is 0.8, giving 1600x1200. Math.max(1, ...) keeps
                // a very thin image from rounding a side to 0, since createScaledBitmap needs
                // positive sizes.
                double inputScale = (double) MAX_DIM / (double) maxDim;
                int tw = Math.max(1, (int) Math.round(sw * inputScale));
                int th = Math.max(1, (int) Math.round(sh * inputScale));
                Log.e(TAG, "Downsampling input bitmap from " + sw + "x" + sh + " to " + tw + "x" + th);
                working = Bitmap.createScaledBitmap(src, tw, th, true);
                downsampled = true;
            }
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM during downsample: " + oom.getMessage());
            downsampled = false;
            working = src;
        } catch (Exception e) {
            Log.e(TAG, "Exception during downsample: " + e.getMessage());
            downsampled = false;
            working = src;
        }
        long t1 = System.currentTimeMillis();

        // --- 1. Prepare pixel data from working bitmap with safety ---
        final int w = working.getWidth();
        final int h = working.getHeight();
        final int[] pixels;
        try {
            // At 1600x1200 this is 1,920,000 ints, about 7.7 MB, on top of the bitmap and the
            // luminance bytes.
            pixels = new int[w * h];
            working.getPixels(pixels, 0, w, 0, 0, w, h);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM when allocating pixels array: " + oom.getMessage());
            // The OutOfMemoryError is turned into a RuntimeException so the caller's catch
            // (Exception) handles it, which would not catch an Error.
            throw new RuntimeException("Image too large or OOM while extracting pixels");
        }
        long t2 = System.currentTimeMillis();
        Log.e(TAG, "getPixels done, time=" + (t2 - t1) + "ms");

        final RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        long t3 = System.currentTimeMillis();
        Log.e(TAG, "LuminanceSource built, time=" + (t3 - t2) + "ms");

        // --- 2. Build functional BinaryBitmap and apply HybridBinarizer (heavier) ---
        final BinaryBitmap bitmapForMulti = new BinaryBitmap(new HybridBinarizer(source));

        // Prepare a reusable MultiFormatReader with hints
        final MultiFormatReader innerReader = new MultiFormatReader();
        // Restricting POSSIBLE_FORMATS to QR_CODE makes both the single and the multiple reader
        // ignore other barcode types: the single decode keeps the reader's hints
        // (decodeWithState), and the multiple reader is handed them.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        innerReader.setHints(hints);

        // GenericMultipleBarcodeReader wraps the per-format reader
        final GenericMultipleBarcodeReader multiReader = new GenericMultipleBarcodeReader(innerReader);

        // --- 3. Try a quick single-decode attempt via MultiFormatReader, then
        // reader.decodeMultiple with timeout ---
        Result[] results = new Result[0];
        try {
            // Try single decode (fast path) wrapped with logging
            long singleStart = System.currentTimeMillis();
            Result single = null;
            try {
                // decodeWithState uses the hints already set on innerReader, so only QR codes are
                // tried.
                single = innerReader.decodeWithState(bitmapForMulti);
            } catch (NotFoundException nfe) {
                // ignore - common when no code found
            }
            long singleEnd = System.currentTimeMillis();
            Log.e(TAG, "innerReader.decode time=" + (singleEnd - singleStart) + "ms, res="
                    + (single == null ? "null" : single.getText()));
            if (single != null) {
                results = new Result[] { single };
            }
        } catch (Throwable ex) {
            Log.e(TAG, "innerReader.decode threw: " + ex.getClass().getName() + " / " + ex.getMessage());
        }

        // --- 4. Multi-decode with timeout: it finds every code, so it runs after a quick hit too;
        // the quick result stays when it finds nothing ---
        Result[] quickResults = results;
        {
            // A fresh single-thread executor is created for each call and shut down in the finally
            // block, so no worker thread outlives the call.
            ExecutorService ex = Executors.newSingleThreadExecutor();
            Future<Result[]> future = ex.submit(new Callable<Result[]>() {
                @Override
                public Result[] call() throws Exception {
                    Log.e(TAG, "multiReader.decodeMultiple thread started");
                    try {
                        // hints is captured by the anonymous class and passed again here, because
                        // the multiple reader forwards these hints rather than using the reader's
                        // own.
                        Result[] r = multiReader.decodeMultiple(bitmapForMulti, hints);
                        // A null result is normalised to an empty array, so the caller can read
                        // results.length without a null check.
                        return r == null ? new Result[0] : r;
                    } catch (NotFoundException nfe) {
                        return new Result[0];
                    }
                }
            });

            // A timeout, a worker exception or an interrupt all leave only the quick result, if
            // any. The caller then still answers success with the annotated image, not an error.
            try {
                // Wait at most 8 seconds for the decodeMultiple to finish
                results = future.get(8000, TimeUnit.MILLISECONDS);
                Log.e(TAG,
                        "multiReader.decodeMultiple returned count=" + (results == null ? 0 : results.length));
            } catch (TimeoutException te) {
                Log.e(TAG, "multiReader.decodeMultiple timed out after 8000ms");
                // cancel the task
                future.cancel(true);
                results = new Result[0];
            } catch (ExecutionException ee) {
                // exception inside worker thread (e.g. OOM)
                Log.e(TAG, "multiReader.decodeMultiple execution exception: " + ee.getCause());
                results = new Result[0];
            } catch (InterruptedException ie) {
                Log.e(TAG, "multiReader.decodeMultiple interrupted");
                results = new Result[0];
            } finally {
                ex.shutdownNow();
            }
        }
        // Example: the quick decode finds one code and the multiple decode times out, so the
        // response reports that one code instead of none.
        if (results.length == 0) {
            results = quickResults;
        }

        long t4 = System.currentTimeMillis();

        // --- 5. Create annotated bitmap to draw on (copy working) ---
        Bitmap annotated;
        try {
            // copy may throw OOM; if so, fallback to simple empty bitmap
            annotated = working.copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "OOM copying bitmap for annotation: " + oom.getMessage());
            // The fallback is a blank bitmap of the same size, so the saved image then shows only
            // the green annotations without the photo.
            annotated = Bitmap.createBitmap(working.getWidth(), working.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(annotated);

        Paint boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);
        // Integer division: a 1600x1200 working image gives 1200/200=6 px, and anything under 800
        // px on its short side gets the 4 px minimum.
        boxPaint.setStrokeWidth(Math.max(4, Math.min(w, h) / 200)); // dynamic thickness
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(0xFF00AA00);

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // An alpha of 0x55 is about one third opaque, so the code stays visible under the fill.
        fillPaint.setColor(0x5500AA00); // semi-transparent green

        DetectionResult dr = new DetectionResult();
        dr.annotatedBitmap = annotated;

        // --- 6. Collect results (in working bitmap coordinates) and draw annotations ---
        if (results != null) {
            for (Result result : results) {
                if (result == null)
                    continue;
                // Results without any result points are skipped entirely, so they appear neither
                // in the drawing nor in the response.
                ResultPoint[] rPoints = result.getResultPoints();
                if (rPoints == null || rPoints.length == 0)
                    continue;

                // Every coordinate stored here is in working-bitmap pixels. After downsampling,
                // bounds and points in the response do not match the original image; multiply by
                // the original's longer side / MAX_DIM to map them back (2.5 in the 4000x3000 case).
                DetectedItem item = new DetectedItem();
                item.text = result.getText();
                item.formatName = result.getBarcodeFormat() != null ? result.getBarcodeFormat().toString() : "UNKNOWN";

                // Bounds are the extremes of the result points. For QR codes these are the centres
                // of the finder patterns (plus an alignment pattern when found), so the box is
                // somewhat smaller than the printed code.
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;
                for (ResultPoint rp : rPoints) {
                    if (rp == null)
                        continue;
                    float sx = rp.getX();
                    float sy = rp.getY();
                    item.points.add(new float[] { sx, sy });
                    if (sx < minX)
                        minX = sx;
                    if (sy < minY)
                        minY = sy;
                    if (sx > maxX)
                        maxX = sx;
                    if (sy > maxY)
                        maxY = sy;
                }
                item.left = minX;
                item.top = minY;
                item.right = maxX;
                item.bottom = maxY;

                // Draw polygon if we have three or more points, else fall back to bounding box
                if (rPoints.length >= 3) {
                    Path poly = new Path();
                    poly.moveTo(rPoints[0].getX(), rPoints[0].getY());
                    for (int i = 1; i < rPoints.length; i++) {
                        if (rPoints[i] == null)
                            continue;
                        poly.lineTo(rPoints[i].getX(), rPoints[i].getY());
                    }
                    poly.close();
                    canvas.drawPath(poly, boxPaint);
                    // The outline is drawn before the translucent fill, so the fill slightly tints
                    // the outline as well.
                    canvas.drawPath(poly, fillPaint);
                } else {
                    RectF r = new RectF(minX, minY, maxX, maxY);
                    canvas.drawRect(r, boxPaint);
                    canvas.drawRect(r, fillPaint);
                }

                // Draw text if exists (simple)
                if (item.text != null && !item.text.isEmpty()) {
                    Paint textPaint = new Paint();
                    textPaint.setColor(0xFF00AA00);
                    // On a 1600x1200 image this gives 1200/40=30 px text; short sides under 800 px
                    // get the 20 px minimum.
                    textPaint.setTextSize(Math.max(20, Math.min(w, h) / 40));
                    textPaint.setAntiAlias(true);
                    // The baseline sits 8 px above the top of the bounds and is clamped at 0, so
                    // text near the top edge is drawn with its baseline on the image's first row.
                    float textY = Math.max(minY - 8f, 0f);
                    canvas.drawText(item.text, minX, textY, textPaint);
                }

                dr.items.add(item);
            }
        }

        long t5 = System.currentTimeMillis();
        Log.e(TAG, "detectQRCodesAndDraw exit — total=" + (t5 - t0) + "ms (downsample=" + downsampled + ") "
                + "steps: downsample=" + (t1 - t0) + "ms, pixels=" + (t2 - t1) + "ms, lum=" + (t3 - t2)
                + "ms, decode=" + (t4 - t3) + "ms, draw=" + (t5 - t4) + "ms");

        return dr;
    }

    /**
     * Builds the failure shape used for every error callback: success false plus a human-readable
     * error string.
     */
    private JSONObject createErrorResponse(String errorMessage) {
        JSONObject response = new JSONObject();
        response.put("success", false);
        response.put("error", errorMessage);
        return response;
    }

    // A simple RGBLuminanceSource to build grayscale from ARGB pixels
    private static final class RGBLuminanceSource extends LuminanceSource {
        private final byte[] luminances;

        protected RGBLuminanceSource(int width, int height, int[] pixels) {
            super(width, height);
            luminances = new byte[width * height];
            for (int i = 0; i < width * height; i++) {
                int p = pixels[i];
                // Grey is the plain average of red, green and blue, with alpha ignored; pure red
                // (255,0,0) becomes 85 and white becomes 255.
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                luminances[i] = (byte) ((r + g + b) / 3);
            }
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            // The caller's buffer is reused when it is long enough, which saves an allocation for
            // each row during binarisation.
            if (row == null || row.length < getWidth()) {
                row = new byte[getWidth()];
            }
            System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
            return row;
        }

        @Override
        public byte[] getMatrix() {
            // The internal array itself is returned, not a copy, so any caller that writes to it
            // changes this source.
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
            // Copies one row at a time using this source's own width as the stride. For crop(10,
            // 20, 100, 50) on a 1600-wide source, row y starts at (20+y)*1600+10.
            byte[] cropped = new byte[width * height];
            for (int y = 0; y < height; y++) {
                System.arraycopy(luminances, (top + y) * getWidth() + left, cropped, y * width, width);
            }
            // The cropped array is exactly width*height, so the new source's stride equals its
            // width and later getRow or crop calls on it index correctly.
            return new RGBLuminanceSource(width, height, cropped);
        }
    }
}
