/*
 * Click listener that hands a click to onSingleClick only when at least TIME_DELTA milliseconds,
 * 500 by default, have passed since the previous click.
 */
package com.galvinor.datacapture.inheriten;

import android.view.View;

abstract public class _OnClickListener implements View.OnClickListener {

    long TIME_DELTA = 500;
    long lastTime = 0;
    long lastTimeSuccess = 0;

    public _OnClickListener() { }

    public _OnClickListener(long time) {
        this.TIME_DELTA = time;
    }

    @Override
    public void onClick(View view) {
        long t = System.currentTimeMillis();
        if (t - lastTime >= TIME_DELTA) {
            onSingleClick(view);
            lastTimeSuccess = t;
        }

        // Blocked clicks still move lastTime. With 500 ms, taps every 200 ms stay blocked until
        // 1500 ms after the last accepted click, when both times reset and the next tap passes.
        if (t - lastTimeSuccess >= TIME_DELTA*3) {
            lastTime = 0;
            lastTimeSuccess = 0;
        } else {
            lastTime = t;
        }
    }

    abstract public void onSingleClick(View v);
}
