/*
 * Decodes QR codes from camera preview frames. _onPreviewFrame wraps the frame bytes as a YUV
 * luminance source of width by height, binarizes it with HybridBinarizer and runs ZXing's
 * QRCodeReader with the TRY_HARDER hint. Non-empty decoded text is passed to the ResultListener
 * supplied at construction.
 */
package app.scan;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galvinor.datacapture.inheriten._Camera;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;

import java.util.Hashtable;

public class CameraScanner extends _Camera {

    private ResultListener resultListener;

    public CameraScanner(FragmentActivity fragmentActivity, Context context, FrameLayout preview_container, SurfaceView surfaceView, ResultListener resultListener) {
        super(fragmentActivity, context, preview_container, surfaceView);
        this.resultListener = resultListener;
    }

    @Override
    protected void _onPreviewFrame(byte[] data, int width, int height) {

        com.google.zxing.PlanarYUVLuminanceSource source;
        com.google.zxing.BinaryBitmap bBitmap;
        Hashtable<DecodeHintType, Object> hints;
        Reader qrCodeReader;

        try {
            // The crop covers the whole frame (left 0, top 0, full width and height) with no
            // mirroring. Only luminance is read from the data.
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            bBitmap = new com.google.zxing.BinaryBitmap(new HybridBinarizer(source));
            hints = new Hashtable<DecodeHintType, Object>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            qrCodeReader = new com.google.zxing.qrcode.QRCodeReader();
        } catch (Exception e) {
            e.printStackTrace();
            // If the source, bitmap or reader cannot be built, the trace is printed and the frame
            // is skipped.
            return;
        }

        try {
            // decode throws when the frame holds no readable QR code, which is the usual case, so
            // those exceptions are ignored quietly.
            String code = qrCodeReader.decode(bBitmap, hints).getText();
            if (code != null && !code.equalsIgnoreCase(""))
                resultListener.onResult(code);
        } catch (Exception e) {
        }
    }

    public interface ResultListener {
        void onResult(String code);
    }
}
