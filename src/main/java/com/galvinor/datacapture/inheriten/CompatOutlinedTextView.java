/*
 * Draws the text twice when the stroke width is positive: first in stroke style with strokeColor
 * to form the outline, then as normal filled text on top. The drawingStroke flag is set only while
 * the text colour is swapped and restored inside onDraw, so invalidate ignores the redraw requests
 * those swaps make.
 */
package com.galvinor.datacapture.inheriten;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * TextView that draws an outline of strokeColor around its text. A stroke width of 0 draws the
 * plain text.
 */
public class CompatOutlinedTextView extends AppCompatTextView {

    private float strokeWidth;
    private int strokeColor;
    /**
     * True only during the outline pass in onDraw, where invalidate checks it.
     */
    private boolean drawingStroke;

    public CompatOutlinedTextView(Context context) {
        super(context);
    }

    public CompatOutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompatOutlinedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    public void invalidate() {
        // The colour swaps in onDraw would otherwise schedule another draw each time.
        if (!drawingStroke) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            // Saving the whole ColorStateList keeps colours for other states, such as pressed or
            // disabled, when it is restored.
            ColorStateList textColors = getTextColors();
            TextPaint paint = getPaint();
            drawingStroke = true;
            setTextColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            // The stroke is centred on the glyph edges, so the fill pass below covers its inner
            // half and only the outer half shows as an outline.
            super.onDraw(canvas);
            setTextColor(textColors);
            // Reset to FILL for the following pass; stroke width and join are left as set but have
            // no effect under FILL.
            paint.setStyle(Paint.Style.FILL);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }
}
