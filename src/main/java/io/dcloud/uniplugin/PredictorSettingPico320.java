package io.dcloud.uniplugin;

/**
 * Input normalisation for the pico_320 model (ImageNet mean and std, RGB order).
 */
public class PredictorSettingPico320 {
    public static float[] inputMean = {0.485f, 0.456f, 0.406f};
    public static float[] inputStd = {0.229f, 0.224f, 0.225f};
}
