/*
 * Stand-in for the Paddle Lite inference engine (not served; the PicoDet weights can't be had),
 * finds no objects: it loads only when the model file exists, and run() always gives an output of
 * shape [0, 6] (rows of [classId, score, x1, y1, x2, y2]) with no data.
 */
package com.baidu.paddle.lite;

import java.io.File;

public class PaddlePredictor {
    private final Tensor input = new Tensor(new long[0], new float[0]);
    private Tensor output;

    private PaddlePredictor() {
    }

    /** Returns null when the model file is missing, as Paddle Lite does when loading fails. */
    public static PaddlePredictor createPaddlePredictor(MobileConfig config) {
        if (config.modelFile == null || !new File(config.modelFile).isFile()) {
            return null;
        }
        return new PaddlePredictor();
    }

    public Tensor getInput(int index) {
        return input;
    }

    public boolean run() {
        output = new Tensor(new long[]{0, 6}, new float[0]);
        return true;
    }

    public Tensor getOutput(int index) {
        return output;
    }
}
