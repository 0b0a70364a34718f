/*
 * Identifies a face from camera frames against stored templates, either for the one employee in
 * the bundle (TASK_IDENTIFICATION) or for every employee read from the content provider
 * (TASK_IDENTIFICATION_AUTOMATIC). The constructor starts AsyncBuildFaceSample to load templates,
 * and isReady opens processing and onPreviewFrame only when at least one template was found.
 * processing moves through mStep: step 0 scores each frame against all templates and tracks the
 * best, and steps 1 and 2 optionally ask for a random eye or smile expression. A match saves the
 * face through simpanFaceUntukLanjut, a ten-second timeout falls back to a confirm-level or failed
 * status, and lanjut picks the next screen by task and status.
 */
package com.galvinor.datacapture.face;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.GetId;
import com.galvinor.datacapture.activity.IdentificationResult;
import com.galvinor.datacapture.activity.LokasiSalah;
import com.galvinor.datacapture.activity.LokasiSalahTidakBolehAbsenDiLuarArea;
import com.galvinor.datacapture.activity.PengenalanOtomatisResult;
import com.galvinor.datacapture.db.dao.DaftarPegawai;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.luxand.FSDK;
import com.luxand.FSDK.FSDK_FaceTemplate;
import com.luxand.FSDK.HImage;
import com.luxand.FSDK.TFacePosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import pl.droidsonroids.gif.GifImageView;

public class Identification extends _Face {
    /**
     * Filled by the background task; mIdMatch and mIdBestSimilar hold indices into this list, not
     * employee ids.
     */
    private ArrayList< StoredFaceTemplate > mStoredFaceTemplates;
    private double mSimilarityTarget;
    /**
     * Lower percent level; at timeout a best score at or above it gives status 3 instead of 2.
     */
    private double mSimilarityConfirm;
    /**
     * False until the background load finishes with templates; gates both processing and
     * onPreviewFrame.
     */
    private boolean isReady;
    private final static int TIMEOUT = 10000; //in milis
    private long started;
    private Context mContext;
    private Bundle mBundle;
    private String mFileName;
    /**
     * Index of the accepted entry, -1 until mBestSimilarity reaches mSimilarityTarget.
     */
    private int mIdMatch;
    private FragmentActivity mFragmentActivity;
    private TextView mTextViewNama;
    private TextView mTextViewKemiripan;

    /**
     * Best scaled score over all frames and templates so far; it only grows.
     */
    private double mBestSimilarity;
    /**
     * Copy of the face from the frame that gave mBestSimilarity, saved at timeout when it meets
     * the confirm level.
     */
    private HImage mTheBestFace;
    private int mIdBestSimilar;

    private int mStep; //0: deteksi wajah, 1: deteksi ekpresi
    private int mValidasiEkspresi; //0: tutupmata, 1: bukamata, 2: senyum, 3: tidaksenyum
    /**
     * When true, a match is followed by the expression challenge; otherwise the face is saved at
     * once.
     */
    private boolean mDeteksiEkspresi;
    /**
     * Score required during the challenge against the matched entry's templates; 0 skips that
     * re-check.
     */
    private int mSimilarityEkspresi;
    private GifImageView mImageViewEkspresi;
    private AsyncBuildFaceSample mAsyncBuildFaceSample;

    public Identification( Bundle aBundle, double aTarget, double aTargetPerluKonfirmasi, FragmentActivity aFragmentActivity, RelativeLayout aLayoutMainActivity, final Context aContext, FrameLayout aFrameLayoutMainActivity, SurfaceView aSurfaceView, TextView aTextViewNama, TextView aTextViewKemiripan, boolean aDeteksiEkspresi, int aSimilarityEkspresi, GifImageView aImageViewEkspresi ) {
        super( aFragmentActivity, aLayoutMainActivity, aContext, aFrameLayoutMainActivity, aSurfaceView );

        mContext = aContext;
        mBundle = aBundle;
        isReady = false;
        mFileName = "";
        mIdMatch = -1;
        mIdBestSimilar = -1;
        mStep = 0;
        mValidasiEkspresi = -1;
        mDeteksiEkspresi = aDeteksiEkspresi;
        mSimilarityEkspresi = aSimilarityEkspresi;
        mImageViewEkspresi = aImageViewEkspresi;
        mSimilarityTarget = aTarget;
        mSimilarityConfirm = aTargetPerluKonfirmasi;
        mFragmentActivity = aFragmentActivity;
        mTextViewNama = aTextViewNama;
        mTextViewKemiripan = aTextViewKemiripan;
        mBestSimilarity = 0;

        // Created up front so copySample always has a target image, even before any score is
        // recorded.
        mTheBestFace = new HImage();
        FSDK.CreateEmptyImage( mTheBestFace );

        mStoredFaceTemplates = new ArrayList< StoredFaceTemplate >();
        // Only the single-person task gets a file name now; the automatic task builds one in
        // lanjut once the person is known.
        if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION ){
            mFileName = String.valueOf( mBundle.getInt( "idpegawai" ) ) + "_" + String.valueOf( System.currentTimeMillis() ) + ".face";
            mTextViewNama.setVisibility( View.VISIBLE );
        }else if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION_AUTOMATIC ){
            mTextViewNama.setVisibility( View.GONE );
        }
        deleteIdentificationCache();
        mAsyncBuildFaceSample = new AsyncBuildFaceSample();
        mAsyncBuildFaceSample.execute();
    }

    /**
     * Fills mStoredFaceTemplates in doInBackground and reports back in onPostExecute;
     * adaSampleWajah records whether any entry got a non-null template.
     */
    public class AsyncBuildFaceSample extends AsyncTask< Void, Void, Boolean > {
        private boolean adaSampleWajah;
        public AsyncBuildFaceSample() {}
        @Override protected void onPreExecute() {
            mFragmentActivity.findViewById( R.id.infoTunggu ).setVisibility( View.VISIBLE );
            adaSampleWajah = false;
        }
        @Override protected Boolean doInBackground( Void... aVoid ) {
            if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION ){
                buildTemplate( mContext, mBundle.getInt( "idpegawai" ) );
                // The entry is added first and its templates attached after; a null fetch leaves
                // the entry without templates.
                mStoredFaceTemplates.add( new StoredFaceTemplate( mBundle.getInt( "idpegawai" ), mBundle.getString( "nama" ) ) );
                mStoredFaceTemplates.get( mStoredFaceTemplates.size() - 1 ).faceTemplate = fetchStoredFaceTemplate( mBundle.getInt( "idpegawai" ) );
                if( mStoredFaceTemplates.get( mStoredFaceTemplates.size() - 1 ).faceTemplate != null ) {
                    adaSampleWajah = true;
                }
            }else if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION_AUTOMATIC ){
                // Every employee gets an entry, ordered by name ignoring case, even when its fetch
                // returns null; such entries are skipped by the match loop in processing.
                Cursor aCursor = App.mainActivity.getContentResolver().query( Uri.parse( "content://com.galvinor.datacapture.provider/daftarpegawai" ), null, null, null, "nama COLLATE NOCASE ASC" );
                if( aCursor != null ) {
                    while ( aCursor.moveToNext() ) {
                        DaftarPegawai aDaftarPegawai = DaftarPegawai.fromCursor( aCursor );
                        mStoredFaceTemplates.add( new StoredFaceTemplate( aDaftarPegawai.id, aDaftarPegawai.nama ) );
                        mStoredFaceTemplates.get( mStoredFaceTemplates.size() - 1 ).faceTemplate = fetchStoredFaceTemplate( aDaftarPegawai.id );
                        if( mStoredFaceTemplates.get( mStoredFaceTemplates.size() - 1 ).faceTemplate != null ) {
                            adaSampleWajah = true;
                        }
                    }
                    aCursor.close();
                }
            }
            // Always TRUE; the real outcome travels through adaSampleWajah.
            return Boolean.TRUE;
        }
        @Override protected void onPostExecute( Boolean result ) {
            mFragmentActivity.findViewById( R.id.infoTunggu ).setVisibility( View.GONE );
            // With no templates there is nothing to compare, so the screen closes; otherwise the
            // timeout clock starts here rather than in the constructor, so load time does not
            // count.
            if( !adaSampleWajah ){
                Utils.play( R.raw.maaf_sampel_wajah_tidak_ditemukan );
                _finish();
            }else {
                Utils.play( R.raw.harap_menghadap_kamera );
                started = new Date().getTime();
                isReady = true;
            }
        }
        @Override protected void onCancelled() {}
    }

    /**
     * Cancels the load task, closes the camera and finishes the activity; errors in the first
     * steps are only printed so the finish still runs.
     */
    private void _finish(){
        try{
            mAsyncBuildFaceSample.cancel( true );
            System.gc();
            forceCloseCamera();
        }catch( Exception aE ){
            aE.printStackTrace();
        }
        Utils._finish( mFragmentActivity );
    }

    /**
     * Saves and proceeds only when the flag for the requested expression is set; otherwise, or
     * while mValidasiEkspresi is still -1, the frame is ignored and the next one is tried.
     */
    private void cekValidasiEkspresi( boolean aEyeClose, boolean aEyeOpen, boolean aSmile, boolean aNoSmile, HImage aHImage, TFacePosition aTFacePosition ) {
        switch( mValidasiEkspresi ){
            case 0: //tutupmata
                if( aEyeClose ) simpanFaceUntukLanjut( aHImage, aTFacePosition );
                break;
            case 1: //bukamata
                if( aEyeOpen ) simpanFaceUntukLanjut( aHImage, aTFacePosition );
                break;
            case 2: //senyum
                if( aSmile ) simpanFaceUntukLanjut( aHImage, aTFacePosition );
                break;
            case 3: //tidaksenyum
                if( aNoSmile ) simpanFaceUntukLanjut( aHImage, aTFacePosition );
                break;
        };
    }

    /**
     * Status 1 means the face was saved after a match, 2 a failure, and 3 a timeout whose best
     * score met the confirm level.
     */
    private void lanjut( int aStatus ){
        // In the single-person task this only starts IdentificationResult; closing the current
        // screen is left to the caller's _finish.
        if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION ){
            Intent aIntent = new Intent( mFragmentActivity, IdentificationResult.class );
            mBundle.putString( "filename", mFileName );
            mBundle.putInt( "status", aStatus );
            aIntent.putExtras( mBundle );
            Utils._startActivity( mFragmentActivity, aIntent );
        }else if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION_AUTOMATIC ){
            // mIdMatch wins over mIdBestSimilar; both are list indices, so the employee id and
            // name are read from the entry, e.g. entries [A, B] with best index 1 give B's id.
            int aSelectedId = mIdBestSimilar;
            if( mIdMatch != -1 ) aSelectedId = mIdMatch;
            // In the automatic task, status 2 or no face ever scored lands in the failure branch.
            if( aSelectedId != -1 && ( ( aStatus == 1 ) || ( aStatus == 3 ) ) ) {
                mFileName = String.valueOf( mStoredFaceTemplates.get( aSelectedId ).idpegawai ) + "_" + String.valueOf( System.currentTimeMillis() ) + ".face";
                mBundle.putInt( "idpegawai", mStoredFaceTemplates.get( aSelectedId ).idpegawai );
                mBundle.putString( "nama", String.valueOf( mStoredFaceTemplates.get( aSelectedId ).nama ) );
                mBundle.putString( "filename", mFileName );
                mBundle.putInt( "status", aStatus );
                Intent aIntent;
                // When Utils.isLokasiSesuai fails, LokasiSalah is the default; if the first
                // pengaturan row has gps_perbolehkan_absen_diluar_area equal to "t" in any case,
                // it is swapped for LokasiSalahTidakBolehAbsenDiLuarArea. A query error keeps
                // LokasiSalah, and the cursor is closed either way.
                if( Utils.isLokasiSesuai( mContext, mStoredFaceTemplates.get( aSelectedId ).idpegawai ) ) {
                    aIntent = new Intent( mFragmentActivity, PengenalanOtomatisResult.class );
                }else{
                    aIntent = new Intent( mFragmentActivity, LokasiSalah.class );
                    Cursor aPengaturanCursor = null;
                    try {
                        aPengaturanCursor = getContext().getContentResolver().query( Uri.parse( "content://com.galvinor.datacapture.provider/pengaturan" ), null, null, null, null );
                        if( aPengaturanCursor != null && aPengaturanCursor.getCount() > 0 ) {
                            aPengaturanCursor.moveToNext();
                            Pengaturan aPengaturan = Pengaturan.fromCursor( aPengaturanCursor );
                            if( aPengaturan.gps_perbolehkan_absen_diluar_area.equalsIgnoreCase( "t" ) ) aIntent = new Intent( mFragmentActivity, LokasiSalahTidakBolehAbsenDiLuarArea.class );
                        }
                    } catch ( Exception aE ) {
                        aE.printStackTrace();
                    } finally {
                        if( aPengaturanCursor != null ) aPengaturanCursor.close();
                    }
                }
                aIntent.putExtras( mBundle );
                Utils._startActivity( mFragmentActivity, aIntent );
                Utils._finish( mFragmentActivity );
            }else{
                // The fallback bundle is new and carries only masukkeluar, the single-person task
                // and an alert text for GetId.
                Utils.play( R.raw.absen_gagal );
                Intent aIntentLain = new Intent( App.mainActivity, GetId.class );
                Bundle aBundleLain = new Bundle();
                aBundleLain.putString( "masukkeluar", mBundle.getString( "masukkeluar" ) );
                aBundleLain.putInt( "task", TASK_IDENTIFICATION );
                aBundleLain.putString( "alert", getResources().getString( R.string.getid_keterangan_kesalahan ) );
                aIntentLain.putExtras( aBundleLain );
                Utils._startActivity( App.mainActivity, aIntentLain );
            }
        }
    }

    private void simpanFaceUntukLanjut( HImage aHImage, TFacePosition aTFacePosition ){
        // Setting mStep to -1 sends later frames to the switch's default case, so no further
        // matching or saving happens while the screen closes.
        mStep = -1;
        String aFullPathFotoRealtime = "/data/data/com.galvinor.datacapture/.absensi/log";
        Utils.createIfNotExists( aFullPathFotoRealtime );
        if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION_AUTOMATIC ){
            // The automatic task saves to a fixed ~log file; its dated log name is made later in
            // lanjut.
            if( saveSample( aHImage, aTFacePosition, "/data/data/com.galvinor.datacapture/.absensi/" + "~log", false ) ) {
                lanjut( 1 );
            }else {
                lanjut( 2 );
            }
        }else {
            if( saveSample( aHImage, aTFacePosition, "/data/data/com.galvinor.datacapture/.absensi/log/" + mFileName, false ) ) {
                isFinish = true;
                String aKonfirmasi = mBundle.getString( "konfirmasi" );
                // A non-empty konfirmasi marks the record "c" and is stored with it; a missing or
                // empty one gives "v".
                if( aKonfirmasi == null ) aKonfirmasi = "";
                String aKonfirmasiBoolean = "v";
                if( !aKonfirmasi.equalsIgnoreCase( "" ) ) {
                    aKonfirmasiBoolean = "c";
                }

                if( saveFromIdentification( mContext, mBundle.getString( "waktu" ), mBundle.getInt( "idpegawai" ), mBundle.getString( "nama" ), mBundle.getString( "masukkeluar" ), mBundle.getInt( "idalasanmasukkeluar" ), mBundle.getString( "alasanmasukkeluar" ), aKonfirmasiBoolean, aKonfirmasi, mFileName ) ) {
                    lanjut( 1 );
                }else {
                    lanjut( 2 );
                }
            }else {
                lanjut( 2 );
            }
        }
        // Runs on every path after lanjut, closing the camera and this screen.
        _finish();
    }

    /**
     * Blends each channel linearly from (245,105,84) at 0 to (0,166,90) at 100, truncating the
     * step toward zero; e.g. 50 gives red 245+(int)(-122.5)=123, green 105+30=135 and blue
     * 84+3=87.
     */
    protected int kemiripan2Color( double aPersen ) {
        int aRed = 245;
        int aGreen = 105;
        int aBlue = 84;
        int aRedTarget = 0;
        int aGreenTarget = 166;
        int aBlueTarget = 90;
        int[] an = {aRed,aGreen,aBlue};
        int[] aTn = { aRedTarget, aGreenTarget, aBlueTarget };
        int[] aRGB = { 0, 0, 0 };
        for( int i = 0; i < 3; ++i ) {
            aRGB[i] = an[i] + (int) ( aPersen / 100 * ( aTn[i] - an[i] ) );
        }
        return Color.argb( 255, aRGB[0], aRGB[1], aRGB[2] );
    }

    @Override
    protected void onPreviewFrame() {
        if( isReady && !isFinish ){
            // The && short-circuits, so the best face is saved only when mBestSimilarity meets
            // mSimilarityConfirm; a failed save also drops the status to 2.
            if( new Date().getTime() - started > TIMEOUT ){
                isFinish = true;
                lanjut( ( mBestSimilarity >= mSimilarityConfirm && saveTempFaceLogAbsen( mTheBestFace ) ) ? 3 : 2 );
                _finish();
            }
        }
    }

    @Override
    protected void processing( HImage aHImage, TFacePosition aTFacePosition ) {
        if( isReady ) {
            FSDK.FSDK_Features aFSDK_Features = new FSDK.FSDK_Features();
            String[] aExpression = new String[1];
            FSDK_FaceTemplate aFSDK_FaceTemplate = new FSDK_FaceTemplate();
            // One template per frame serves both the step 0 matching and the step 2 re-check.
            FSDK.GetFaceTemplateInRegion( aHImage, aTFacePosition, aFSDK_FaceTemplate );
            switch( mStep ){
                case 0: //deteksi kemiripan wajah
                    int aJlh = mStoredFaceTemplates.size();
                    for( int a = 0; a < aJlh; ++a ) {
                        // Entries with null templates are skipped, and isFinish stops further
                        // comparisons for this frame.
                        for( int b = 0; mStoredFaceTemplates.get( a ).faceTemplate != null && b < mStoredFaceTemplates.get( a ).faceTemplate.length && !isFinish; ++b ) {
                            float[] aScore = new float[1];
                            FSDK.MatchFaces( aFSDK_FaceTemplate, mStoredFaceTemplates.get( a ).faceTemplate[b], aScore );
                            aScore[0] = aScore[0] * 100;
                            if( mTextViewKemiripan != null ) {
                                double aSimilarityText = aScore[0];
                                // The single-person task shows the current score and the automatic
                                // task the best so far; the label colour follows the same value.
                                if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION_AUTOMATIC ) {
                                    aSimilarityText = mBestSimilarity;
                                }
                                mTextViewKemiripan.setVisibility( View.VISIBLE );
                                ( ( GradientDrawable ) mTextViewKemiripan.getBackground() ).setColor( kemiripan2Color( aSimilarityText ) );
                                mTextViewKemiripan.setText( String.format( getResources().getString( R.string.identification_kemiripan ), aSimilarityText ) );
                            }
                            // Scores of 0 never count. A new best records the entry index, copies
                            // this frame's face into mTheBestFace and, in the automatic task,
                            // shows that entry's name.
                            if( aScore[0] > 0 && aScore[0] > mBestSimilarity ) {
                                mIdBestSimilar = a;
                                mBestSimilarity = aScore[0];
                                copySample( aHImage, aTFacePosition, mTheBestFace );
                                if( mBundle.getInt( "task" ) == TASK_IDENTIFICATION_AUTOMATIC ) {
                                    try {
                                        mTextViewNama.setText( mStoredFaceTemplates.get( ( mIdMatch == -1 ) ? mIdBestSimilar : mIdMatch ).nama );
                                        mTextViewNama.setVisibility( View.VISIBLE );
                                    }catch( Exception aE ){
                                        aE.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // The check uses the running best, so the match is the entry with the highest
                    // score so far, e.g. target 80 and a best of 84 from entry 2 sets mIdMatch to
                    // 2.
                    if( mBestSimilarity >= mSimilarityTarget ) {
                        mIdMatch = mIdBestSimilar;
                        if( mDeteksiEkspresi ) {
                            mStep = 1;
                        }else{
                            simpanFaceUntukLanjut( aHImage, aTFacePosition );
                        }
                    }
                    break;
                case 1: case 2: //deteksi ekpresi wajah
                    // A return of 0 from these detector calls is taken as success; on any other
                    // result the frame is skipped and the step stays the same.
                    if( FSDK.DetectFacialFeatures( aHImage, aFSDK_Features ) == 0 ) {
                        if ( FSDK.DetectFacialAttributeUsingFeatures( aHImage, aFSDK_Features, "Expression", aExpression, 1024 ) == 0 ) {
                            float[] aValues = new float[1];
                            FSDK.GetValueConfidence( aExpression[0], "EyesOpen", aValues );
                            float aEyeOpenConfidence = aValues[0];
                            boolean aEyeClose = false;
                            boolean aEyeOpen = false;
                            // Confidences between the cut-offs set neither flag, e.g. eyes at 0.5
                            // or a smile at 0.6, so the challenge waits for a clearer frame.
                            if( aValues[0] < 0.3 ) {
                                aEyeClose = true;
                            }else if( aValues[0] > 0.7 ) {
                                aEyeOpen = true;
                            }
                            FSDK.GetValueConfidence( aExpression[0], "Smile", aValues );
                            float aSmileConfidence = aValues[0];
                            boolean aSmile = false;
                            boolean aNoSmile = false;
                            if( aValues[0] < 0.25 ) {
                                aNoSmile = true;
                            }else if( aValues[0] > 0.75 ) {
                                aSmile = true;
                            }

                            Random aRandom = new Random();
                            if( mStep == 1 ) {
                                // The challenge asks for the opposite of the current state: eyes
                                // open with confidence of at least 0.5 get a close request, and a
                                // smile of at most 0.5 gets a smile request. Step 1 lasts a single
                                // frame before moving to 2.
                                switch( aRandom.nextInt( 2 ) ) {
                                    case 0: //random eyes
                                        if( aEyeOpenConfidence >= 0.5 ) {
                                            mValidasiEkspresi = 0;
                                            mImageViewEkspresi.setImageResource( R.drawable.closeeye );
                                            Utils.play( R.raw.haraptutupmata );
                                        }else{
                                            mValidasiEkspresi = 1;
                                            mImageViewEkspresi.setImageResource( R.drawable.openeye );
                                            Utils.play( R.raw.harapbukamata );
                                        }
                                        break;
                                    case 1: //random smile
                                        if( aSmileConfidence <= 0.5 ) {
                                            mValidasiEkspresi = 2;
                                            mImageViewEkspresi.setImageResource( R.drawable.smile );
                                            Utils.play( R.raw.haraptersenyum );
                                        }else{
                                            mValidasiEkspresi = 3;
                                            mImageViewEkspresi.setImageResource( R.drawable.nosmile );
                                            Utils.play( R.raw.haraptidaktersenyum );
                                        }
                                        break;
                                }
                                mImageViewEkspresi.setVisibility( View.VISIBLE );
                                mStep = 2;
                            }else if( mStep == 2 ) {
                                // With mSimilarityEkspresi at 0 the expression alone decides;
                                // otherwise one of the matched entry's templates must first score
                                // at or above it, so another face showing the expression is not
                                // accepted.
                                if( mSimilarityEkspresi == 0 ) {
                                    cekValidasiEkspresi( aEyeClose, aEyeOpen, aSmile, aNoSmile, aHImage, aTFacePosition );
                                }else{
                                    for( int b = 0; mStoredFaceTemplates.get( mIdMatch ).faceTemplate != null && b < mStoredFaceTemplates.get( mIdMatch ).faceTemplate.length && !isFinish; ++b ) {
                                        float[] aScore = new float[1];
                                        FSDK.MatchFaces( aFSDK_FaceTemplate, mStoredFaceTemplates.get( mIdMatch ).faceTemplate[b], aScore );
                                        aScore[0] = aScore[0] * 100;
                                        if( aScore[0] >= mSimilarityEkspresi ) {
                                            cekValidasiEkspresi( aEyeClose, aEyeOpen, aSmile, aNoSmile, aHImage, aTFacePosition );
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changing the flash restarts the ten-second timeout.
     */
    @Override public void setFlashCamera( boolean aStatus ) {
        started = new Date().getTime();
        super.setFlashCamera( aStatus );
    }

    /**
     * Switching cameras restarts the timeout as well.
     */
    @Override public void switchCameraRearFront() {
        started = new Date().getTime();
        super.switchCameraRearFront();
    }

}
