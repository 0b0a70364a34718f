/*
 * Draws a bubble by painting a mask, filling only its drawn pixels with a chosen color, then
 * drawing a shadow on top. Bounds go to both layers so they line up.
 */
package com.galvinor.datacapture.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.galvinor.datacapture.R;

/**
 * A colored bubble background, drawn from a mask tinted with a color and a shadow on top.
 */
public class BubbleDrawable extends Drawable {
    private final Drawable maskDrawable;
    private final Drawable shadowDrawable;
    private int color = Color.WHITE;


    public BubbleDrawable(Context context) {
        maskDrawable = ContextCompat.getDrawable(context, R.drawable.bubble_mask);
        shadowDrawable = ContextCompat.getDrawable(context, R.drawable.bubble_shadow);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return maskDrawable.getPadding(padding);
    }


    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Both layers get the same bounds so the shadow sits exactly over the tinted mask; the
        // same holds for the Rect overload below.
        maskDrawable.setBounds(left, top, right, bottom);
        shadowDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        maskDrawable.setBounds(bounds);
        shadowDrawable.setBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filters are not supported, and both setters throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the mask stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setColor(int color) {
        this.color = color;
    }


    @Override
    public void draw(Canvas canvas) {
        maskDrawable.draw(canvas);
        // SRC_IN keeps the color only where pixels are already present on the canvas, which after
        // the line above is the mask shape.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        shadowDrawable.draw(canvas);
    }
}
