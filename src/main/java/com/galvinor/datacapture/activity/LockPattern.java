/*
 * Asks the user to redraw a lock pattern and compares it, ignoring case, with the "pattern" extra
 * after converting the drawn cells with Utils.cell2Sequence. A match returns RESULT_OK with the
 * launching intent and finishes. A mismatch plays a sound, shows a snackbar and clears the grid
 * for another try.
 */
package com.galvinor.datacapture.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.widget.RelativeLayout;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.eftimoff.patternview.PatternView;

public class LockPattern extends _AppCompatActivity {
    private PatternView patternView;
    private RelativeLayout rootLayout;
    private String expectedPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern);

        prepareToolbar(getResources().getString(R.string.activity_lockpattern));

        // The caller must pass extras containing "pattern"; it is read once and compared on every
        // attempt.
        expectedPattern = getIntent().getExtras().getString("pattern");

        rootLayout = findViewById(R.id.rl_lockpattern);

        patternView = findViewById(R.id.patternView);
        // Tactile feedback is off, and the path, dots and circles are all white.
        patternView.setTactileFeedbackEnabled(false);
        patternView.setPathColor(Color.WHITE);
        patternView.setDotColor(Color.WHITE);
        patternView.setCircleColor(Color.WHITE);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener(){
            @Override
            public void onPatternDetected() {
                if (expectedPattern.equalsIgnoreCase(Utils.cell2Sequence(patternView.getPatternString()))) {
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    Utils._finish(LockPattern.this);
                } else {
                    Utils.play(R.raw.lockpatternsalah);
                    Snackbar.make(rootLayout, getResources().getString(R.string.lockpattern_label_pattern_salah), Snackbar.LENGTH_SHORT).show();
                    // Clearing lets the user draw again at once; this screen sets no limit on
                    // attempts.
                    patternView.clearPattern();
                }
            }
        });
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        // Back finishes without setting a result, so the caller receives RESULT_CANCELED.
        Utils._finish(this);
    }
}
