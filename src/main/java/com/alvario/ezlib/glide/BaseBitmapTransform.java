package com.alvario.ezlib.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;

/**
 * A Glide transformation of a page's bitmap that gets the context and Glide's bitmap pool. The
 * size asked for is the bitmap's own when Glide asks for the original size.
 */
public abstract class BaseBitmapTransform implements Transformation<Bitmap> {

    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        BitmapPool pool = Glide.get(context).getBitmapPool();
        Bitmap source = resource.get();
        int width = outWidth == Target.SIZE_ORIGINAL ? source.getWidth() : outWidth;
        int height = outHeight == Target.SIZE_ORIGINAL ? source.getHeight() : outHeight;
        Bitmap result = transform(context.getApplicationContext(), pool, source, width, height);
        return result == source ? resource : BitmapResource.obtain(result, pool);
    }

    protected abstract Bitmap transform(Context context, BitmapPool pool, Bitmap source, int outWidth, int outHeight);
}
