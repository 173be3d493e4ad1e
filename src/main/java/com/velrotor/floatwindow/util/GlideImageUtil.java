/*
 * Loads images into ImageViews with Glide, either plain, with rounded corners or as a circle. Both
 * transformations first center-crop the loaded bitmap to the drawn size. They then take a
 * same-size bitmap from Glide's pool and fill a rounded rectangle or a circle with a shader over
 * the cropped pixels. The id each returns lets Glide cache different shapes and radii apart.
 */
package com.velrotor.floatwindow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Glide 3 图片加载：src 可以是网络地址、本地路径、file:// 或 content:// 地址。
 * 圆角和圆形先按目标尺寸居中裁剪，再画成圆角矩形 / 圆形。
 */
public class GlideImageUtil {

    public static void loadImage(Context context, String src, ImageView imageView) {
        Glide.with(context).load(src).into(imageView);
    }

    // 圆角，radius 单位 px
    public static void loadRoundImage(Context context, String src, ImageView imageView, int radius) {
        Glide.with(context).load(src).transform(new RoundTransformation(context, radius)).into(imageView);
    }

    // 圆形，直径取目标宽高的较小值
    public static void loadCircleImage(Context context, String src, ImageView imageView) {
        Glide.with(context).load(src).transform(new CircleTransformation(context)).into(imageView);
    }

    /**
     * Reuses a pooled ARGB_8888 bitmap of exactly this size, or allocates one when the pool has
     * none.
     */
    private static Bitmap getBitmap(BitmapPool pool, int width, int height) {
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return result;
    }

    private static Paint getShaderPaint(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats edge pixels, which matters only at rounding edges because the source is
        // already cropped to the drawn size.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        return paint;
    }

    static class RoundTransformation extends BitmapTransformation {
        /**
         * Corner radius in pixels, used for both x and y.
         */
        private final int mRadius;

        RoundTransformation(Context context, int radius) {
            super(context);
            mRadius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Passing null gives centerCrop no bitmap to reuse, so it makes its own.
            Bitmap source = TransformationUtils.centerCrop(null, toTransform, outWidth, outHeight);
            Bitmap result = getBitmap(pool, outWidth, outHeight);
            Canvas canvas = new Canvas(result);
            canvas.drawRoundRect(new RectF(0, 0, outWidth, outHeight), mRadius, mRadius, getShaderPaint(source));
            return result;
        }

        @Override
        public String getId() {
            // The radius is in the id, so results for radius 8 and radius 16 are cached
            // separately.
            return "com.velrotor.floatwindow.util.GlideImageUtil.RoundTransformation(" + mRadius + ")";
        }
    }

    static class CircleTransformation extends BitmapTransformation {

        CircleTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Example: a 200x120 target gives a 120x120 result with a circle of radius 60 at
            // (60,60), so the result is square even when the target is not.
            int size = Math.min(outWidth, outHeight);
            Bitmap source = TransformationUtils.centerCrop(null, toTransform, size, size);
            Bitmap result = getBitmap(pool, size, size);
            Canvas canvas = new Canvas(result);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, getShaderPaint(source));
            return result;
        }

        @Override
        public String getId() {
            // A fixed id is enough because this transformation has no parameters.
            return "com.velrotor.floatwindow.util.GlideImageUtil.CircleTransformation";
        }
    }
}
