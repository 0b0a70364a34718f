/*
 * Shows each file in the app's slideshow folder as a full-screen, fading image carousel, and
 * closes itself on a touch, when the wall clock reaches a given end time, or when the screen
 * stops. onCreate reads the per-slide time and the end time from the intent extras, fills the
 * slider, and starts a one-second timer. The timer's onFinish either closes the screen or restarts
 * the same timer, so the clock is checked about once a second. onStop cancels that timer before
 * closing, so no restart runs after the screen is gone.
 */
package com.galvinor.datacapture.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SlideShow extends _AppCompatActivity {
    private SliderLayout slider;
    private ExitCountdown exitTimer;
    private String endTime;

    private void finishSlideshow() {
        Utils._finish(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshow);

        Bundle extra = getIntent().getExtras();
        // The extra is in seconds with a default of 10, so an absent value gives 10 * 1000 = 10000
        // ms per slide.
        int duration = extra.getInt("durasiperslide", 10) * 1000;
        endTime = extra.getString("waktuselesai");

        slider = findViewById(R.id.slider);
        slider.setPresetTransformer(SliderLayout.Transformer.Fade);
        slider.stopAutoCycle();

        File[] allFiles = new File("/data/data/com.galvinor.datacapture/.absensi/slideshow").listFiles();
        // A folder that is missing or unreadable lists nothing.
        if (allFiles == null) allFiles = new File[0];
        // File.listFiles gives no guaranteed order, so the slides appear in whatever order the
        // file system returns.
        for (File currentFile : allFiles) {
            BaseSliderView sliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(this);
            sliderView.image(currentFile);
            sliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
            slider.addSlider(sliderView);
        }

        // With zero or one image nothing cycles, and the stopAutoCycle call above keeps it that
        // way.
        if(allFiles.length > 1) {
            slider.startAutoCycle(duration, duration, true);
        }

        RelativeLayout tampildepan = findViewById(R.id.tampildepan);
            tampildepan.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    finishSlideshow();
                    return true;
                }
            });

        exitTimer = new ExitCountdown(1000, 1000);
        exitTimer.start();
    }

    private class ExitCountdown extends CountDownTimer {
        public ExitCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {}

        public void onFinish() {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

            // Both sides are zero-padded HH:mm:ss text when endTime uses this format, so string
            // order matches time order: for example, "09:05:00" sorts before "17:30:00".
            if (sdf.format(new Date()).compareTo(endTime) >= 0) {
                finishSlideshow();
            } else {
                SlideShow.this.exitTimer.start();
            }
        }
    }

    @Override
    protected void onStop() {
        if (exitTimer != null) {
            exitTimer.cancel();
        }

        slider.removeAllSliders();
        slider.stopAutoCycle();

        super.onStop();

        finishSlideshow();
    }
}
