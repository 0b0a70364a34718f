/*
 * A ScrollView whose scrolling stays locked until setScrollingEnabled(true) is called. While
 * locked it never takes touches away from its children, and it declines a touch-down on itself, so
 * the rest of that gesture does not reach it.
 */
package com.galvinor.datacapture.inheriten;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class _LockableScrollView extends ScrollView {

    /**
     * Starts false, so a newly built view does not scroll.
     */
    private boolean mScrollable = false;

    public _LockableScrollView(Context context) {
        super(context);
    }

    public _LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mScrollable) {
            return false;
        }else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mScrollable) {
                    return super.onTouchEvent(event);
                }else {
                    // Always false here; declining ACTION_DOWN means the view receives none of
                    // that gesture's later events.
                    return mScrollable;
                }
            default:
                return super.onTouchEvent(event);
        }
    }

}
