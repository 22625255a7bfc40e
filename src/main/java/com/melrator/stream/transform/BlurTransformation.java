/*
 * Picasso transformation that blurs a bitmap with RenderScript's intrinsic blur. transform first
 * rescales the source to a width divisible by four at the same aspect ratio, then blurs that copy
 * in place. At radius 25 it also darkens the result with a lighting filter. Any exception returns
 * a placeholder drawable decoded from application resources instead. key includes the radius, so
 * Picasso keeps separate cache entries per radius.
 */
package com.melrator.stream.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.R;
import com.squareup.picasso.Transformation;

public class BlurTransformation implements Transformation {

    Context context;
    Float radius;
    int width;
    int height;

    public BlurTransformation(Context context) {
        // The default radius is 8, which does not trigger the darkening pass reserved for exactly
        // 25.
        this(context, 8f);
    }

    public BlurTransformation(Context context, Float radius) {
        this.context = context;
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap resultBitmap = source;

        try {
            // The aspect ratio is taken from the original size, before the width is trimmed.
            double sourceAR = (double)((double)source.getWidth() / (double)source.getHeight());
            width = source.getWidth();
            // Steps down to the nearest multiple of four, so 1023 becomes 1020. A source narrower
            // than four pixels reaches width 0, scaling then throws, and the placeholder is
            // returned.
            while (! isMultipleOfFour(width)) {
                width--;
            }
            // The cast truncates: a 1001x500 source gives ratio 2.002, width 1000 and height 499.
            height = (int) (width / sourceAR);

            // Scale to a width divisible by four, keeping the aspect ratio
            resultBitmap = Bitmap.createScaledBitmap(source, width, height, true);

            // createScaledBitmap can return the same bitmap when the size is unchanged. Picasso
            // requires the source to be recycled only when a different bitmap is returned.
            if (resultBitmap != source) {
                source.recycle();
            }

            RenderScript renderScript = RenderScript.create(context);

            Allocation input = Allocation.createFromBitmap(renderScript, resultBitmap);
            Allocation output = Allocation.createTyped(renderScript, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);

            // The blur writes back into the scaled copy, and all RenderScript objects are released
            // right after.
            output.copyTo(resultBitmap);
            input.destroy();
            output.destroy();
            script.destroy();
            renderScript.destroy();
            // Comparing the boxed Float with 25f unboxes it, so only an exact radius of 25 darkens
            // the image. The bitmap is drawn onto itself through a filter that multiplies channels
            // and adds nothing.
            if (radius == 25f) {
                Paint paint = new Paint();
                ColorFilter filter = new LightingColorFilter(0xFF222222, 0x00000000);
                paint.setColorFilter(filter);
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(resultBitmap, 0F, 0F, paint);
            }
        }
        catch (Exception ex) {
            // Any failure, including RenderScript errors, recycles the source and swaps in the
            // placeholder image.
            source.recycle();
            resultBitmap = BitmapFactory.decodeResource(StreamApplication.getAppContext().getResources(),
                    R.drawable.blurry_profile_placeholder);
        }

        return resultBitmap;
    }

    protected boolean isMultipleOfFour(int widthValue) {
        return ((widthValue % 4) == 0);
    }

    /**
     * The key is built from the blur radius, so it is the same before and after any call.
     */
    @Override
    public String key() {
        // A radius of 8f prints as blur(radius=8.0).
        return "blur(radius=" + radius + ")";
    }
}
