package app.scan;

import android.content.Context;
import android.support.v4.app.g;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galvinor.datacapture.inheriten._Camera;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.h;
import com.google.zxing.d;
import com.google.zxing.e;

import java.util.Hashtable;

/**
 * Tries to read a code from each camera preview frame and reports non-empty results to the
 * listener.
 */
public class CameraScanner extends _Camera {

    private ResultListener resultListener;

    public CameraScanner(g fragmentActivity, Context context, FrameLayout preview_container, SurfaceView surfaceView, ResultListener resultListener) {
        super(fragmentActivity, context, preview_container, surfaceView);
        this.resultListener = resultListener;
    }

    @Override
    protected void _onPreviewFrame(byte[] data, int width, int height) {

        com.google.zxing.d width2;
        com.google.zxing.b_2 bBitmap;
        Hashtable<DecodeHintType, Object> localHashtable;
        e qrCodeReader;

        try {
            width2 = new d(data, width, height, 0, 0, width, height, false);
            bBitmap = new com.google.zxing.b_2(new h(width2));
            localHashtable = new Hashtable<DecodeHintType, Object>();
            // TRY_HARDER asks the decoder to spend more effort on each frame.
            localHashtable.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            qrCodeReader = new com.google.zxing.i.a_2();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Decoding errors are dropped, so a frame without a readable code gives no callback.
        try {
            String code = qrCodeReader.a(bBitmap, localHashtable).a();
            if (code != null && !code.equalsIgnoreCase(""))
                resultListener.onResult(code);
        } catch (Exception e) {
        }
    }

    public interface ResultListener {
        void onResult(String code);
    }
}
