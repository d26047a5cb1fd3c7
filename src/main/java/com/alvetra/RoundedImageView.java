/*
 * An image view that shows any bitmap-backed drawable with rounded corners, using a corner radius
 * of one tenth of the bitmap's width.
 */
package com.alvetra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundedImageView extends AppCompatImageView {
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rounds a bitmap-backed drawable; null and any other drawable are shown as they are.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            super.setImageDrawable(drawable);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // For a bitmap 200 px wide, the corner radius is 20 px; with no bitmap the drawable keeps
        // its default radius.
        if (bitmap != null)
            dr.setCornerRadius(bitmap.getWidth() * 0.1f);
        super.setImageDrawable(dr);
    }
}
