/*
 * Stand-in for the Paddle Lite inference engine (not served; the PicoDet weights can't be had),
 * finds no objects: the config naming the optimized model file (.nb); threads and power mode are
 * accepted and ignored.
 */
package com.baidu.paddle.lite;

public class MobileConfig {
    String modelFile;

    public void setModelFromFile(String modelFile) {
        this.modelFile = modelFile;
    }

    public void setThreads(int threads) {
    }

    public void setPowerMode(PowerMode powerMode) {
    }
}
