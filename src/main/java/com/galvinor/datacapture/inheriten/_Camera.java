/*
 * Shows a live camera preview inside a given FrameLayout and passes each preview frame to the
 * overridable _onPreviewFrame. Adding the view to the layout starts the surface lifecycle:
 * surfaceCreated opens a camera, surfaceChanged sets orientation, preview size, focus and a
 * buffered frame callback and then starts the preview, and surfaceDestroyed releases the camera.
 * Frames cycle through one byte buffer that is handed back to the camera after each call.
 * surfaceChanged also stores the FrameLayout's bounds relative to the SurfaceView and a width
 * ratio for subclasses to use.
 */
package com.galvinor.datacapture.inheriten;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;

import java.io.IOException;
import java.util.List;

public class _Camera extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until surfaceCreated opens a camera and again after forceCloseCamera; the other public
     * methods check for null before using it.
     */
    protected Camera mCamera;

    protected SurfaceHolder mSurfaceHolder;

    protected FragmentActivity mFragmentActivity;
    private Context mContext;

    /**
     * Read through Utils.getKameraDigunakan at construction and after each switch; surfaceCreated
     * compares it with "belakang" to choose which camera to open.
     */
    public String kamera_digunakan;

    protected FrameLayout mFrameLayout;
    protected SurfaceView mSurfaceView;
    protected float mRatio = 1.0f;
    /**
     * Starts as reverse landscape and is overwritten in surfaceChanged with the screen orientation
     * of App.mainActivity.
     */
    protected int mOrientation;
    /**
     * Preview width and height in pixels, set in surfaceChanged before the frame buffer is sized
     * and passed to _onPreviewFrame with each frame.
     */
    protected int w, h;

    /**
     * Five values: left edge on screen, top edge relative to the SurfaceView, inclusive right and
     * bottom edges, and right minus left.
     */
    protected int[] mFrameLayoutPosition;

    public _Camera(FragmentActivity activity, Context context, FrameLayout view, SurfaceView surfaceview) {
        super(context);

        mContext = context;
        mFragmentActivity = activity;
        mFrameLayout = view;
        mSurfaceView = surfaceview;

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

        kamera_digunakan = Utils.getKameraDigunakan(mContext);

        // Attaching the view is what later creates its surface, so the camera is opened only after
        // this line.
        mFrameLayout.addView(this);
    }

    public void forceCloseCamera() {
        if (mCamera != null) {
            // The frame callback is cleared before the camera stops and is released, so no frame
            // reaches _onPreviewFrame afterwards; nulling the field makes later calls skip their
            // work.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void setFlashCamera(boolean enable) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (enable) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(params);
            // The preview is restarted after the new flash mode is applied.
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            // A running preview is stopped before its size changes; startPreview below restarts it.
            mCamera.stopPreview();
            //orientasi
            mOrientation = Utils.getScreenOrientation(App.mainActivity);
            // Portrait maps to 90 degrees, reverse portrait to 270, landscape to 0 and reverse
            // landscape to 180; any other orientation value leaves the display rotation as it was.
            if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mCamera.setDisplayOrientation(90);
            } else if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                mCamera.setDisplayOrientation(270);
            } else if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mCamera.setDisplayOrientation(0);
            } else if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mCamera.setDisplayOrientation(180);
            }

            Camera.Parameters params = mCamera.getParameters();
            List sizes = params.getSupportedPreviewSizes();

            Camera.Size optimalSize;
            // Portrait asks for a 640 by 480 target and every other orientation for 480 by 640;
            // Utils.getOptimalPreviewSize picks from the sizes the camera supports.
            if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || mOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                optimalSize = Utils.getOptimalPreviewSize(sizes, 640, 480);
            } else {
                optimalSize = Utils.getOptimalPreviewSize(sizes, 480, 640);
            }

            params.setPreviewSize(optimalSize.width, optimalSize.height);

            // Continuous picture focus is preferred, then auto; if neither is supported or the
            // list is null, the focus mode is left unchanged.
            List<String> listFocusModes =  params.getSupportedFocusModes();
            if (listFocusModes != null) {
                if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            mCamera.setParameters(params);

            // A buffered callback only delivers frames while a buffer is queued, so each frame's
            // array is queued again after _onPreviewFrame, even when that call throws, keeping the
            // single buffer in circulation.
            mCamera.setPreviewCallbackWithBuffer(
                    new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] bytes, Camera camera) {
                            try {
                                _onPreviewFrame(bytes, w, h);
                            } catch (Exception e) { e.printStackTrace(); }
                            camera.addCallbackBuffer(bytes);
                        }
                    }
            );

            // The size is read back from the parameters just applied, so w and h match the frames
            // the callback receives.
            Camera.Size size = params.getPreviewSize();
            w = size.width;
            h = size.height;

            // Bytes per frame are width times height times bits per pixel divided by 8; a 640 by
            // 480 preview in a 12-bit format such as NV21 gives 640*480*12/8 = 460800 bytes.
            mCamera.addCallbackBuffer(
                    new byte[w * h *
                            ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8]
            );

            int[] surfaceViewLocation = new int[2];
            mSurfaceView.getLocationOnScreen(surfaceViewLocation);

            int[] frameLayoutLocation = new int[2];
            mFrameLayout.getLocationOnScreen(frameLayoutLocation);

            mFrameLayoutPosition = new int[5];
            mFrameLayoutPosition[0] = frameLayoutLocation[0];
            // Only the vertical position is made relative to the SurfaceView; the horizontal one
            // stays an absolute screen coordinate.
            mFrameLayoutPosition[1] = frameLayoutLocation[1] - surfaceViewLocation[1];
            // Edges are inclusive: a layout at x 0 that is 1080 pixels wide gives a right edge of
            // 1079, and slot 4 becomes 1079.
            mFrameLayoutPosition[2] = mFrameLayout.getWidth() + mFrameLayoutPosition[0] - 1;
            mFrameLayoutPosition[3] = mFrameLayout.getHeight() + mFrameLayoutPosition[1] - 1;
            mFrameLayoutPosition[4] = mFrameLayoutPosition[2] - mFrameLayoutPosition[0];

            // Layout width divided by preview height, computed in float; a 1080-pixel-wide layout
            // over a 480-pixel-high preview gives 2.25.
            mRatio = 1f * mFrameLayout.getWidth() / h;

            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The default camera opens for "belakang"; otherwise every camera is checked and the last
        // front-facing index found is opened, or the default camera when there is none.
        if (kamera_digunakan.equalsIgnoreCase("belakang")) {
            mCamera = Camera.open();
        } else {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            boolean depan_ada = false;
            int total = Camera.getNumberOfCameras();
            int index_depan = 0;
            for (int i = 0; i < total; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    depan_ada = true;
                    index_depan = i;
                }
            }
            if (depan_ada) {
                mCamera = Camera.open(index_depan);
            } else {
                mCamera = Camera.open();
            }
        }
        try {
            // A failure to attach the preview surface is only printed, and the camera stays open.
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released whenever the surface goes away, including when
        // switchCameraRearFront detaches this view.
        forceCloseCamera();
    }

    /**
     * Does nothing while no camera is open. It toggles the stored choice, detaches all views so
     * the surface is destroyed and the camera released, registers the callback again, rereads the
     * choice and reattaches the view, so surfaceCreated opens the other camera.
     */
    public void switchCameraRearFront() {
        if (mCamera != null) {
            Utils.switchCameraRearFront(mContext);
            mFrameLayout.removeAllViews();
            this.mSurfaceHolder = null;
            mSurfaceHolder = getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            kamera_digunakan = Utils.getKameraDigunakan(mContext);
            mFrameLayout.addView(this);
        }
    }

    /**
     * Hook for subclasses that does nothing by default; width and height are the current preview
     * size, and anything it throws is caught and printed by the frame callback.
     */
    protected void _onPreviewFrame(byte[] data, int width, int height) {

    }

}
