/*
 * Each public loader builds a Glide bitmap request for a path, optionally adds a transformation or
 * a target size, and hands it to into, which wraps the listener in a SimpleTarget.
 * RoundTransformation produces either rounded corners or, for the -1 radius that loadCircleImage
 * passes, a centred square crop drawn as a circle.
 */
package com.velrotor.amapuni.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads images through Glide and hands the bitmap to a listener on the main thread; the
 * listener gets null when loading fails.
 */
public class GlideImageUtil {

    public interface OnGlideImageListener {
        void onGlideImage(Bitmap bitmap);
    }

    public static void loadImage(Context context, String path, OnGlideImageListener listener) {
        into(Glide.with(context).load(path).asBitmap(), listener);
    }

    /**
     * The image cropped to the circle inscribed in its shorter side; the corners are transparent.
     */
    public static void loadCircleImage(Context context, String path, OnGlideImageListener listener) {
        // -1 is the value that makes RoundTransformation crop to a circle.
        into(Glide.with(context).load(path).asBitmap().transform(new RoundTransformation(context, -1)), listener);
    }

    /**
     * The image with corners rounded to the given radius in pixels.
     */
    public static void loadRoundImage(Context context, String path, int radius, OnGlideImageListener listener) {
        into(Glide.with(context).load(path).asBitmap().transform(new RoundTransformation(context, radius)), listener);
    }

    /**
     * Loads {path, width, height}; the image is scaled to width and height when both are given.
     */
    public static void preloadImage(Context context, JSONObject params, OnGlideImageListener listener) {
        String path = params != null ? params.getString("path") : null;
        BitmapRequestBuilder<String, Bitmap> request = Glide.with(context).load(path).asBitmap();
        // getIntValue gives 0 for a missing key, so both sizes must be present and positive for
        // the override; {width: 100} alone loads at Glide's own size.
        if (params != null && params.getIntValue("width") > 0 && params.getIntValue("height") > 0) {
            request = request.override(params.getIntValue("width"), params.getIntValue("height"));
        }
        into(request, listener);
    }

    private static void into(BitmapRequestBuilder<String, Bitmap> request, final OnGlideImageListener listener) {
        request.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                if (listener != null) {
                    listener.onGlideImage(bitmap);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // Failure is reported as a null bitmap, so listeners must test for null.
                if (listener != null) {
                    listener.onGlideImage(null);
                }
            }
        });
    }

    /**
     * Rounds the corners of a bitmap; a negative radius crops it to a circle instead.
     */
    private static class RoundTransformation extends BitmapTransformation {

        private final int mRadius;

        RoundTransformation(Context context, int radius) {
            super(context);
            mRadius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            int width = source.getWidth();
            int height = source.getHeight();
            float radius = mRadius;
            // For example, a 300x200 source becomes a 200x200 result with radius 100.
            if (mRadius < 0) {
                width = height = Math.min(source.getWidth(), source.getHeight());
                radius = width / 2f;
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            Canvas canvas = new Canvas(result);
            // Continuing the example, the canvas shifts by (-50, 0) and the rect (50, 0, 250, 200)
            // lands on (0, 0, 200, 200) of the result, so the clamped shader paints the centre of
            // the source; for a positive radius both offsets are 0 and the whole source is drawn.
            canvas.translate(-(source.getWidth() - width) / 2f, -(source.getHeight() - height) / 2f);
            canvas.drawRoundRect(new RectF((source.getWidth() - width) / 2f, (source.getHeight() - height) / 2f,
                    (source.getWidth() + width) / 2f, (source.getHeight() + height) / 2f), radius, radius, paint);
            // outWidth and outHeight are not used; the result keeps the source's size or its
            // square crop.
            return result;
        }

        @Override
        public String getId() {
            // Glide uses this id in its cache key, so each radius needs a distinct id, such as
            // RoundTransformation12 versus RoundTransformation-1.
            return "RoundTransformation" + mRadius;
        }
    }
}
