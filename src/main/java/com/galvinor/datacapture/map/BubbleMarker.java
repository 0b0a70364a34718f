package com.galvinor.datacapture.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvinor.datacapture.R;

/**
 * Utility class for marker (bubble) creation and manipulation.
 */
public class BubbleMarker {

    private final Context context;

    /**
     * The expected rotation in quarter turns: 0, 90, 180 or 270 degrees.
     */
    private int rotation;

    /**
     * The bubble background drawable.
     */
    private BubbleDrawable bubbleDrawable;

    private ViewGroup container;
    private RotationLayout rotationLayout;
    private TextView textView;

    public BubbleMarker(Context context) {
        this.context = context;

        bubbleDrawable = new BubbleDrawable(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        container = (ViewGroup) inflater.inflate(R.layout.text_bubble, null);

        // The layout's first child must be a RotationLayout that holds a view with id text.
        rotationLayout = (RotationLayout) container.getChildAt(0);
        textView = rotationLayout.findViewById(R.id.text);

        // The default style (type 1) is a white bubble with dark text.
        setStyle(1);
    }

    /**
     * Configures and returns a bitmap based on the rotation and other settings.
     */
    public Bitmap createBitmap() {
        // Simulate a spec from a ViewParent with completely unspecified size.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(spec, spec);

        // Lay out the view at its preferred size.
        int measuredWidth = container.getMeasuredWidth();
        int measuredHeight = container.getMeasuredHeight();
        container.layout(0, 0, measuredWidth, measuredHeight);

        int width = measuredWidth;
        int height = measuredHeight;

        // Rotation counts quarter turns; 1 and 3 swap width and height, e.g. a 100x40 layout
        // becomes a 40x100 bitmap.
        if (rotation == 1 || rotation == 3) {
            width = container.getMeasuredHeight();
            height = container.getMeasuredWidth();
        }

        // Create a bitmap with the resulting size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Starts fully transparent so only the bubble shows in the marker.
        bitmap.eraseColor(Color.TRANSPARENT);

        // Render the content directly onto the bitmap.
        Canvas canvas = new Canvas(bitmap);
        // Each translate moves the rotated content back inside the bitmap; values other than 0, 1
        // and 2 are drawn as 3.
        switch (rotation) {
            case 0: break; // no translation needed
            case 1: canvas.translate(width, 0); canvas.rotate(90); break;
            case 2: canvas.rotate(180, width / 2, height / 2); break;
            default: canvas.translate(0, height); canvas.rotate(270); break;
        }
        container.draw(canvas);

        return bitmap;
    }

    /**
     * Sets the bubble background drawable.
     */
    public void setBackground(Drawable drawable) {
        // The drawable's padding becomes the container's, so content stays inside the bubble's
        // edges; null clears both.
        container.setBackgroundDrawable(drawable);
        if (drawable != null) {
            Rect rect = new Rect();
            drawable.getPadding(rect);
            container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Sets the solid color for the default themed bubble background.
     */
    public void setColor(int color) {
        bubbleDrawable.setColor(color);
        // Re-applied so the new color and padding take effect.
        setBackground(bubbleDrawable);
    }

    /**
     * Sets the bubble content to the given view, rather than a simple string.
     */
    public void setContent(View contentView) {
        // textView becomes null if the new content has no TextView with id text, and later text
        // appearance calls then do nothing.
        rotationLayout.removeAllViews();
        rotationLayout.addView(contentView);
        View text = rotationLayout.findViewById(R.id.text);
        textView = (text instanceof TextView)
                ? (TextView) text
                : null;
    }

    public void setStyle(int bubbleType) {
	setColor(colorForType(bubbleType));
        applyTextAppearance(context, textAppearanceForType(bubbleType));
    }

    /**
     * Sets the TextAppearance for the text view within the
     * bubble layout.
     */
    public void applyTextAppearance(Context context, int textAppearanceId) {
        if (textView != null) {
            textView.setTextAppearance(context, textAppearanceId);
        }
    }

    /**
     * Types 3 to 7 are the colored bubbles and get light text; every other type, including 1, is
     * white with dark text. Keep this list in step with colorForType.
     */
    private static int textAppearanceForType(int bubbleType) {
        switch (bubbleType) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return R.style.Bubble_TextAppearance_Light;
        }
        return R.style.Bubble_TextAppearance_Dark;
    }

    private static int colorForType(int bubbleType) {
        switch (bubbleType) {
            case 3:
                return 0xffcc0000;
            case 4:
                return 0xff0099cc;
            case 5:
                return 0xff669900;
            case 6:
                return 0xff9933cc;
            case 7:
                return 0xffff8800;
        }
        return Color.WHITE;
    }
}
