/*
 * Stand-in for the Paddle Lite inference engine (not served; the PicoDet weights can't be had),
 * finds no objects: a float tensor holding its shape and data.
 */
package com.baidu.paddle.lite;

public class Tensor {
    private long[] shape;
    private float[] data;

    Tensor(long[] shape, float[] data) {
        this.shape = shape;
        this.data = data;
    }

    public boolean resize(long[] shape) {
        this.shape = shape.clone();
        return true;
    }

    public long[] shape() {
        return shape.clone();
    }

    public boolean setData(float[] data) {
        this.data = data;
        return true;
    }

    public float[] getFloatData() {
        return data;
    }
}
