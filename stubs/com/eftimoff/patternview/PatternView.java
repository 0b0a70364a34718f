// Stand-in for eftimoff android-patternview's PatternView (not served): a 3x3 grid of dots joined
// by touch; the drawn cells read back as "row-col" ids (from 0) joined by "&".
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {
    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final List<Integer> cells = new ArrayList<>(); // row * 3 + col, in drawing order
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pathColor = Color.WHITE, dotColor = Color.WHITE, circleColor = Color.WHITE;
    private boolean tactileFeedback = true;
    private boolean drawing;
    private float touchX, touchY;
    private OnPatternDetectedListener listener;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTactileFeedbackEnabled(boolean enabled) { tactileFeedback = enabled; }

    public void setPathColor(int color) { pathColor = color; invalidate(); }

    public void setDotColor(int color) { dotColor = color; invalidate(); }

    public void setCircleColor(int color) { circleColor = color; invalidate(); }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) { this.listener = listener; }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : cells) {
            if (sb.length() > 0) sb.append('&');
            sb.append(cell / 3).append('-').append(cell % 3);
        }
        return sb.toString();
    }

    public void clearPattern() {
        cells.clear();
        drawing = false;
        invalidate();
    }

    private float centerX(int cell) { return (cell % 3 + 0.5f) * getWidth() / 3f; }

    private float centerY(int cell) { return (cell / 3 + 0.5f) * getHeight() / 3f; }

    private float cellSize() { return Math.min(getWidth(), getHeight()) / 3f; }

    private void addCellAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) return;
        int col = (int) Math.floor(x * 3 / getWidth()), row = (int) Math.floor(y * 3 / getHeight());
        if (col < 0 || col > 2 || row < 0 || row > 2) return;
        int cell = row * 3 + col;
        if (cells.contains(cell) || Math.hypot(x - centerX(cell), y - centerY(cell)) > cellSize() * 0.4f) return;
        if (!cells.isEmpty()) {
            // A straight pass over a cell between the last one and this one takes it in too.
            int last = cells.get(cells.size() - 1);
            if ((last / 3 + row) % 2 == 0 && (last % 3 + col) % 2 == 0 && !cells.contains((last + cell) / 2)) {
                cells.add((last + cell) / 2);
            }
        }
        cells.add(cell);
        if (tactileFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                addCellAt(event.getX(), event.getY());
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                drawing = false;
                invalidate();
                if (!cells.isEmpty() && listener != null) listener.onPatternDetected();
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        paint.setStrokeWidth(size / 15);
        for (int i = 0; i < 9; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dotColor);
            canvas.drawCircle(centerX(i), centerY(i), size / 12, paint);
            if (cells.contains(i)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(circleColor);
                canvas.drawCircle(centerX(i), centerY(i), size * 0.3f, paint);
            }
        }
        paint.setColor(pathColor);
        for (int i = 1; i < cells.size(); i++) {
            int a = cells.get(i - 1), b = cells.get(i);
            canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
        }
        if (drawing && !cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
