package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.baidu.paddle.lite.MobileConfig;
import com.baidu.paddle.lite.PaddlePredictor;
import com.baidu.paddle.lite.PowerMode;
import com.baidu.paddle.lite.Tensor;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PicoDet object detection on Paddle Lite: runs the model on a bitmap, draws the boxes found and
 * saves the result as PNG.
 */
public class Native {
    private static final String TAG = "Native";

    private PaddlePredictor predictor;
    private final List<String> labels = new ArrayList<>();
    private int inputWidth;
    private int inputHeight;
    private float[] inputMean;
    private float[] inputStd;
    private float scoreThreshold;

    /**
     * Reads the labels (one a line) and loads modelDir/model.nb.
     *
     * @return false when the predictor is ready, true when init failed
     */
    public boolean init(String modelDir, String labelPath, int cpuThreadNum, String cpuPowerMode,
                        int inputWidth, int inputHeight, float[] inputMean, float[] inputStd,
                        float scoreThreshold) {
        predictor = null;
        labels.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(labelPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    labels.add(line.trim());
                }
            }
            MobileConfig config = new MobileConfig();
            config.setModelFromFile(modelDir + "/model.nb");
            config.setThreads(cpuThreadNum);
            config.setPowerMode(PowerMode.valueOf(cpuPowerMode));
            predictor = PaddlePredictor.createPaddlePredictor(config);
        } catch (Exception e) {
            Log.e(TAG, "init failed", e);
        }
        if (predictor == null) {
            Log.e(TAG, "cant load model from " + modelDir);
            return true;
        }
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.inputMean = inputMean;
        this.inputStd = inputStd;
        this.scoreThreshold = scoreThreshold;
        return false;
    }

    /**
     * Detects objects in image and writes the boxes drawn on it to savedImagePath. stateCode[0]
     * gets the number of boxes kept.
     *
     * @return false when not initialised or a file could not be written
     */
    public boolean process(Bitmap image, String savedImagePath, String savedImagePath2, int[] stateCode) {
        if (predictor == null) {
            Log.e(TAG, "predictor not initialised");
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image, inputWidth, inputHeight, true);
        int area = inputWidth * inputHeight;
        int[] pixels = new int[area];
        scaled.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        // CHW, RGB planes one after the other
        float[] data = new float[3 * area];
        for (int i = 0; i < area; i++) {
            data[i] = (Color.red(pixels[i]) / 255f - inputMean[0]) / inputStd[0];
            data[area + i] = (Color.green(pixels[i]) / 255f - inputMean[1]) / inputStd[1];
            data[2 * area + i] = (Color.blue(pixels[i]) / 255f - inputMean[2]) / inputStd[2];
        }
        Tensor input = predictor.getInput(0);
        input.resize(new long[]{1, 3, inputHeight, inputWidth});
        input.setData(data);
        predictor.run();

        Tensor output = predictor.getOutput(0);
        int rows = (int) output.shape()[0];
        return drawAndSave(image, output.getFloatData(), rows, savedImagePath, savedImagePath2, stateCode);
    }

    /**
     * Keeps the detections (rows of [classId, score, x1, y1, x2, y2] in input-size coordinates)
     * scoring at least the threshold, draws them on a copy of image and saves it to
     * savedImagePath. When savedImagePath2 is another path, the best box's region of image (or
     * the whole image when no box is kept) is saved there.
     */
    boolean drawAndSave(Bitmap image, float[] detections, int rows,
                        String savedImagePath, String savedImagePath2, int[] stateCode) {
        int width = image.getWidth();
        int height = image.getHeight();
        float scaleX = (float) width / inputWidth;
        float scaleY = (float) height / inputHeight;

        Bitmap drawn = image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(drawn);
        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.RED);
        boxPaint.setStrokeWidth(Math.max(2f, Math.min(width, height) / 200f));
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(Math.max(12f, Math.min(width, height) / 30f));

        int kept = 0;
        RectF best = null;
        float bestScore = 0;
        for (int i = 0; i < rows; i++) {
            int classId = (int) detections[i * 6];
            float score = detections[i * 6 + 1];
            if (score < scoreThreshold) {
                continue;
            }
            RectF box = new RectF(
                    clamp(detections[i * 6 + 2] * scaleX, width),
                    clamp(detections[i * 6 + 3] * scaleY, height),
                    clamp(detections[i * 6 + 4] * scaleX, width),
                    clamp(detections[i * 6 + 5] * scaleY, height));
            String label = classId >= 0 && classId < labels.size() ? labels.get(classId) : String.valueOf(classId);
            canvas.drawRect(box, boxPaint);
            canvas.drawText(String.format(Locale.US, "%s %.2f", label, score),
                    box.left, Math.max(box.top - 4, textPaint.getTextSize()), textPaint);
            kept++;
            if (best == null || score > bestScore) {
                best = box;
                bestScore = score;
            }
        }
        stateCode[0] = kept;

        if (!writePng(drawn, savedImagePath)) {
            return false;
        }
        if (savedImagePath2.equals(savedImagePath)) {
            return true;
        }
        Bitmap region = image;
        if (best != null) {
            int left = Math.min((int) best.left, width - 1);
            int top = Math.min((int) best.top, height - 1);
            int right = Math.max(left + 1, (int) Math.ceil(best.right));
            int bottom = Math.max(top + 1, (int) Math.ceil(best.bottom));
            region = Bitmap.createBitmap(image, left, top, right - left, bottom - top);
        }
        return writePng(region, savedImagePath2);
    }

    private static float clamp(float value, int max) {
        return Math.max(0f, Math.min(value, max));
    }

    private static boolean writePng(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cant write " + path, e);
            return false;
        }
    }
}
