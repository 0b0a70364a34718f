/*
 * Static helpers for the Google Map held by App.mainActivity. They turn map gestures on and off,
 * add a marker for every stored location, and draw the device position with a marker, two accuracy
 * circles and a repeating pulse animation. Through refreshMap, the map is cleared, the position is
 * redrawn and the location markers are added again. The marker, both circles and the animator are
 * kept as fields of App.mainActivity, and each update removes or reconfigures the previous ones
 * before adding new ones.
 */
package com.galvinor.datacapture.map;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Lokasi;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapUtils {

    /**
     * The enabled flag switches scroll, tilt, rotate and zoom gestures together, while the
     * fragment's view is made non-clickable in both cases; any exception is only printed.
     */
    public static void setMapControlsEnabled(SupportMapFragment mapFragment, GoogleMap googleMap, boolean enabled) {
        try {
            if (mapFragment != null) {
                mapFragment.getView().setClickable(false);
            }
            if (googleMap != null) {
                googleMap.getUiSettings().setScrollGesturesEnabled(enabled);
                googleMap.getUiSettings().setTiltGesturesEnabled(enabled);
                googleMap.getUiSettings().setRotateGesturesEnabled(enabled);
                googleMap.getUiSettings().setZoomGesturesEnabled(enabled);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds the location icon as an image of R.dimen.umum_24dp square placed inside a
     * BubbleMarker, which defaults to a white bubble, and renders it to one bitmap.
     */
    private static Bitmap createMarkerIcon(Activity activity) {
        int marker_width = (int) activity.getResources().getDimension(R.dimen.umum_24dp);

        ImageView iv_icon = new ImageView(activity);
        iv_icon.setImageResource(R.drawable.nocompany);
        iv_icon.setLayoutParams(new ViewGroup.LayoutParams(marker_width, marker_width));
        BubbleMarker bubbleMarker = new BubbleMarker(activity);
        bubbleMarker.setContent(iv_icon);
        return bubbleMarker.createBitmap();
    }

    /**
     * GoogleMap.clear removes every marker and circle, and then the current position and all
     * location markers are drawn again; nothing happens while the map is null.
     */
    public static void refreshMap() {
        if (App.mainActivity != null) {
            if (App.mainActivity.mapMarker != null) {
                App.mainActivity.mapMarker.remove();
            }
            if (App.mainActivity.googleMap != null) {
                App.mainActivity.googleMap.clear();
                updateCurrentLocation(true);
                addLocationMarkers(App.mainActivity, App.mainActivity.googleMap);
            }
        }
    }

    public static void addLocationMarkers(Activity activity, GoogleMap googleMap) {
        // Rows come from the location content provider sorted by nama without regard to case; a
        // null cursor adds nothing.
        Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/lokasi"), null, null, null, "nama COLLATE NOCASE ASC");
        if (cursor != null) {
            // One icon bitmap is built per call and shared by every marker it adds.
            Bitmap bitmap_entiti = createMarkerIcon(activity);
            while (cursor.moveToNext()) {
                Lokasi lokasi = Lokasi.fromCursor(cursor);
                LatLng position = new LatLng(lokasi.lat, lokasi.lon);
                MarkerOptions op = new MarkerOptions();
                op.position(position);
                op.title(lokasi.nama);
                op.icon(BitmapDescriptorFactory.fromBitmap(bitmap_entiti));

                googleMap.addMarker(op);

            }
            cursor.close();
        }
    }

    /**
     * Does nothing unless the main activity exists and reports the map as visible. The previous
     * position marker and inner circle are removed first, and new ones are added only when a GPS
     * tracker is present.
     */
    public static void updateCurrentLocation(boolean updateCamera) {
        if (App.mainActivity != null && App.mainActivity.isMapVisible()) {
            if (App.mainActivity.mapMarker != null) {
                App.mainActivity.mapMarker.remove();
            }
            if (App.mainActivity.mapCircleInner != null) {
                App.mainActivity.mapCircleInner.remove();
            }
            if (App.mainActivity.gpsTracker != null) {
                double lat = App.mainActivity.gpsTracker.getLatitude();
                double lon =  App.mainActivity.gpsTracker.getLongitude();

                App.mainActivity.mapMarker = App.mainActivity.googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                );

                if (updateCamera) {
                    // Zoom in closer the more accurate the location fix is.
                    double acc = App.mainActivity.gpsTracker.getAccuracy();
                    // Better accuracy gives a closer zoom: an accuracy of 75 falls under 100 and
                    // gives zoom 17, while 2000 or more keeps zoom 13.
                    int acc_zoom = 13;
                    if (acc < 50) {
                        acc_zoom = 18;
                    } else if (acc < 100) {
                        acc_zoom = 17;
                    } else if (acc < 500) {
                        acc_zoom = 16;
                    } else if (acc < 1000) {
                        acc_zoom = 15;
                    } else if (acc < 2000) {
                        acc_zoom = 14;
                    }
                    App.mainActivity.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), acc_zoom));
                }

                App.mainActivity.updateRadiusText();

                // The outer circle has a radius equal to the accuracy and a faint fill and stroke,
                // with the color set chosen by Utils.malamHari().
                if (App.mainActivity.mapCircleOuter != null) {
                    App.mainActivity.mapCircleOuter.remove();
                }
                if (Utils.malamHari()) {
                    App.mainActivity.mapCircleOuter = App.mainActivity.googleMap.addCircle(new CircleOptions()
                                    .center(new LatLng(lat, lon))
                                            .radius(App.mainActivity.gpsTracker.getAccuracy())
                                    .fillColor(Color.argb(20, 225, 225, 225))
                                    .strokeColor(Color.argb(30, 225, 225, 225))
                                    .strokeWidth(2.0f)
                                    .zIndex(1)
                    );
                } else {
                    App.mainActivity.mapCircleOuter = App.mainActivity.googleMap.addCircle(new CircleOptions()
                                    .center(new LatLng(lat, lon))
                                            .radius(App.mainActivity.gpsTracker.getAccuracy())
                                    .fillColor(Color.argb(20, 0, 50, 240))
                                    .strokeColor(Color.argb(30, 0, 50, 240))
                                    .strokeWidth(2.0f)
                                    .zIndex(1)
                    );
                }

                // The inner circle shares the center and sits above the outer one at z-index 2;
                // the animator below drives its radius and stroke color.
                App.mainActivity.mapCircleInner = App.mainActivity.googleMap.addCircle(new CircleOptions()
                                .center(new LatLng(lat, lon))
                                        .radius(App.mainActivity.gpsTracker.getAccuracy())
                                .strokeWidth(3)
                                .zIndex(2)
                );
                // One animator is reused; a running one is ended before it is reconfigured, and
                // the listener of the previous fix gives way to the new one.
                if (App.mainActivity.animator == null) {
                    App.mainActivity.animator = new ValueAnimator();
                } else if (App.mainActivity.animator.isStarted()){
                    App.mainActivity.animator.end();
                }
                App.mainActivity.animator.removeAllUpdateListeners();

                // The pulse repeats forever from the start, running 1200 ms with acceleration; the
                // values run from 0 to the accuracy, but the listener uses only the animated
                // fraction.
                App.mainActivity.animator.setRepeatCount(ValueAnimator.INFINITE);
                App.mainActivity.animator.setRepeatMode(ValueAnimator.RESTART);
                App.mainActivity.animator.setIntValues(0, (int) App.mainActivity.gpsTracker.getAccuracy());
                App.mainActivity.animator.setDuration(1200);
                App.mainActivity.animator.setEvaluator(new IntEvaluator());
                App.mainActivity.animator.setInterpolator(new AccelerateInterpolator());
                App.mainActivity.animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        try {
                            float animatedFraction = valueAnimator.getAnimatedFraction();
                            int alpha = 50;

                            if (Utils.malamHari()){
                                // Stroke alpha is round(50 - 50 * fraction), and the radius is
                                // fraction times the current accuracy; at fraction 0.5 that gives
                                // alpha 25 and half the accuracy as radius.
                                App.mainActivity.mapCircleInner.setStrokeColor(Color.argb(Math.round((alpha * 1f) - (alpha * animatedFraction)), 225, 225, 225));
                            } else {
                                App.mainActivity.mapCircleInner.setStrokeColor(Color.argb(Math.round((alpha * 1f) - (alpha * animatedFraction)), 0, 50, 240));
                            }
                            App.mainActivity.mapCircleInner.setRadius(animatedFraction * App.mainActivity.gpsTracker.getAccuracy());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                App.mainActivity.animator.start();

            }
        }
    }

}
