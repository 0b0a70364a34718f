/*
 * Runs a face-enrollment capture on camera frames for the employee given by the bundle's
 * "idpegawai". The constructor loads that employee's existing templates. After a two-second
 * warm-up, processing turns each frame into a template and checks it against the stored ones. On a
 * match, or when none are stored, it writes a template file and a sample image, then moves to
 * EnrollmentResult with status 1. If ten seconds pass first, onPreviewFrame ends the run with
 * status 0. onPreviewFrame skips its timeout while flagProses is set and does nothing once
 * isFinish is set.
 */
package com.galvinor.datacapture.face;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.EnrollmentResult;
import com.galvinor.datacapture.helper.Utils;
import com.luxand.FSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class Enrollment extends _Face {
    /**
     * Templates already kept for this employee; null or empty means enrollment accepts the first
     * usable face without comparing it.
     */
    private FSDK.FSDK_FaceTemplate[] mStoredFaceTemplate;
    /**
     * Threshold on the same 0 to 100 scale as the scaled match score that a new face must reach
     * against any stored template.
     */
    private double mSimilarityTarget;
    /**
     * Highest scaled score seen that stayed below the target; it only decides which cancellation
     * sound plays on timeout.
     */
    private double mSimilarityBest;
    private final static int TIMEOUT = 10000; //in milis
    private final static int DELAY = 2000; //in milis
    /**
     * Start time in milliseconds that both DELAY and TIMEOUT are measured from; reset when the
     * camera is switched.
     */
    private long started;
    private Context mContext;
    private Bundle mBundle;
    private FragmentActivity mFragmentActivity;
    /**
     * Set only after DELAY has elapsed and only for the length of one processing call;
     * onPreviewFrame skips the timeout while it is set.
     */
    private boolean flagProses;

    public Enrollment( Bundle aBundle, double aTarget, FragmentActivity aFragmentActivity, RelativeLayout aLayoutMainActivity, final Context aContext, FrameLayout aFrameLayoutMainActivity, SurfaceView aSurfaceView ) {
        super( aFragmentActivity, aLayoutMainActivity, aContext, aFrameLayoutMainActivity, aSurfaceView );

        mContext = aContext;
        mBundle = aBundle;
        mFragmentActivity = aFragmentActivity;
        mSimilarityTarget = aTarget;
        mSimilarityBest = 0;
        flagProses = false;

        // Taken before the template load below, so the load's time counts toward both the delay
        // and the timeout.
        started = new Date().getTime();
        buildTemplate(mContext, mBundle.getInt( "idpegawai" ));
        mStoredFaceTemplate = fetchStoredFaceTemplate(mBundle.getInt( "idpegawai" ));

        Utils.play( R.raw.harap_menghadap_kamera );
    }

    /**
     * Passes the whole bundle plus the status (1 enrolled, 0 timed out) to EnrollmentResult and
     * finishes the current activity.
     */
    private void lanjut( int aStatus ){
        Intent aIntent = new Intent( mFragmentActivity, EnrollmentResult.class );
        mBundle.putInt( "status", aStatus );
        aIntent.putExtras( mBundle );
        Utils._startActivity( mFragmentActivity, aIntent );
        Utils._finish( mFragmentActivity );
    }

    @Override
    protected void onPreviewFrame() {
        if( !isFinish ){
            if( !flagProses ) {
                // Example: with started at t, the first frame after t+10000 ms ends the run;
                // isFinish is set first so later frames do nothing here.
                if( new Date().getTime() - started > TIMEOUT ){
                    isFinish = true;
                    // A positive best score means faces were compared but none reached the target,
                    // which selects the not-reached-target sound over the plain cancel sound.
                    if( mSimilarityBest > 0 ) {
                        Utils.play( R.raw.bataltdkmencapaitarget );
                    }else{
                        Utils.play( R.raw.proses_dibatalkan );
                    }
                    lanjut( 0 );
                }
            }
        }
    }

    @Override
    protected void processing( FSDK.HImage aHImage, FSDK.TFacePosition aTFacePosition ) {
        // The flag turns on only once DELAY ms have passed since started; it is cleared at the
        // end, so every later frame re-enters here and is processed.
        if( !flagProses ) {
            if( new Date().getTime() - started > DELAY ){
                flagProses = true;
            }
        }
        if( flagProses ) {
            // Employee id, an underscore and the current millisecond count; it is handed on in the
            // bundle only when the enrollment succeeds.
            String aFileNameWithoutExt = String.valueOf( mBundle.getInt( "idpegawai" ) ) + "_" + String.valueOf( System.currentTimeMillis() );
            try {
                FSDK.FSDK_FaceTemplate aFSDK_FaceTemplate = new FSDK.FSDK_FaceTemplate();
                FSDK.GetFaceTemplateInRegion( aHImage, aTFacePosition, aFSDK_FaceTemplate );

                int[] faceImageWidth = new int[1];
                FSDK.GetImageWidth( aHImage, faceImageWidth );
                int[] faceImageHeight = new int[1];
                FSDK.GetImageHeight( aHImage, faceImageHeight );

                // The face is treated as a square of side w centred on (xc, yc); e.g. w=120 and
                // xc=50 gives 50-60<0, so a face touching the image edge is skipped and nothing is
                // saved for this frame.
                int delta = (int) Math.floor( aTFacePosition.w / 2 );
                if( aTFacePosition.xc - delta < 0 || aTFacePosition.yc - delta < 0 || aTFacePosition.xc + delta >= faceImageWidth[0] || aTFacePosition.yc + delta >= faceImageHeight[0] ) {

                }else {
                    boolean isMatch = false;
                    if( mStoredFaceTemplate != null && mStoredFaceTemplate.length > 0 ) {}else{
                        isMatch = true; //jika object [mStoredFaceTemplate] nya kosong berarti belum ada template, jadi diloloskan langsung, lanjut menyimpan template
                    }
                    for( int b = 0; mStoredFaceTemplate != null && b < mStoredFaceTemplate.length && !isFinish; ++b ) {
                        float[] score = new float[1];
                        FSDK.MatchFaces( aFSDK_FaceTemplate, mStoredFaceTemplate[b], score );
                        // Scaling by 100 puts the score on the target's percent scale, e.g. 0.83
                        // becomes 83 and passes a target of 80.
                        score[0] = score[0] * 100;
                        if( score[0] >= mSimilarityTarget ){
                            isMatch = true;
                            break;
                        }
                        // Reached only for scores under the target, since a match breaks out of
                        // the loop first.
                        if( score[0] > mSimilarityBest ){
                            mSimilarityBest = score[0];
                        }
                    }

                    if( isMatch ){
                        // The template bytes are written first under a fixed name; if the sample
                        // image then fails to save, the template file is removed again so the two
                        // stay paired.
                        FileOutputStream fStream = new FileOutputStream( "/data/data/com.galvinor.datacapture/.absensi/" + "~template" );
                        fStream.write( aFSDK_FaceTemplate.template );
                        fStream.close();
                        if( saveSample( aHImage, aTFacePosition, "/data/data/com.galvinor.datacapture/.absensi/" + "~sample", true) ) {
                            isFinish = true;
                            mBundle.putString( "fileNameWithoutExt", aFileNameWithoutExt );
                            lanjut( 1 );
                        }else {
                            new File( "/data/data/com.galvinor.datacapture/.absensi/" + "~template" ).delete();
                        }
                    }
                }
            }catch ( Exception aE ){
                // Any failure removes both fixed-name files so no half-written pair is left;
                // flagProses is still cleared below so later frames are processed.
                aE.printStackTrace();
                Toast.makeText( mContext,"Error: " + aE.getMessage(), Toast.LENGTH_LONG).show();
                new File( "/data/data/com.galvinor.datacapture/.absensi/" + "~sample" ).delete();
                new File( "/data/data/com.galvinor.datacapture/.absensi/" + "~template" ).delete();
            }
            flagProses = false;
        }
    }

    @Override
    public void switchCameraRearFront() {
        // Restarts both the delay and the timeout after the camera switch.
        started = new Date().getTime();
        super.switchCameraRearFront();
    }

}
