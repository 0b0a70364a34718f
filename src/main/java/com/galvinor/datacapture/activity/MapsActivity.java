/*
 * Shows the device's current position on a map, reading latitude, longitude and accuracy from
 * App.mainActivity.gpsTracker. onCreate fills the text fields at once and requests the map
 * asynchronously. onMapReady then styles and centers the map and calls refreshLocation, which
 * redraws the marker, a static accuracy circle and an animated pulse circle. While the screen
 * lives, it is App.mainActivity.locationCallback, so each location update runs refreshLocation
 * again. onDestroy removes that callback and cancels the pulse. Map drawing waits on the map
 * field, which stays null until onMapReady runs.
 */
package com.galvinor.datacapture.activity;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.galvinor.datacapture.map.MapUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends _AppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady; showLocationInfo and refreshLocation test it before drawing anything.
     */
    private GoogleMap map;
    /**
     * The single position marker; showLocationInfo removes the previous one before adding the
     * next, so at most one is shown.
     */
    private Marker marker;
    public ValueAnimator pulseAnimator;
    /**
     * accuracyCircle is filled, static and at zIndex 1. pulseCircle is at zIndex 2 and is resized
     * and recolored by the animator on each frame. refreshLocation removes and recreates both on
     * every run once the map exists.
     */
    public Circle accuracyCircle, pulseCircle;

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // The first true check wins, so if malamHari and soreHari both hold, the malamHari style
        // is used.
        if (Utils.malamHari() == true) {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_malam));
        } else if (Utils.soreHari()) {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_sore));
        } else {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_normal));
        }

        this.map.getUiSettings().setMapToolbarEnabled(false);
        // Fixed zoom 18 at first; refreshLocation, called just below, starts another camera move
        // whose zoom comes from the accuracy.
        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(App.mainActivity.gpsTracker.getLatitude(), App.mainActivity.gpsTracker.getLongitude()), 18));

        MapUtils.addLocationMarkers(this, map);

        refreshLocation();
    }

    /**
     * Replaces the marker only when the map exists, then writes the three text fields. Accuracy is
     * rounded to whole meters, so 12.6 shows as 13. Any exception, such as a missing view, is
     * printed and swallowed, so one bad update does not end the screen.
     */
    private void showLocationInfo(double latitude, double longitude, double accuracy) {
        try {
            if (map != null) {
                if (marker != null) marker.remove();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(latitude, longitude));
                marker = map.addMarker(markerOptions);
            }

            ((TextView) findViewById(R.id.lat)).setText(getString(R.string.mapsactivity_text_lat) + " " + String.valueOf(latitude));
            ((TextView) findViewById(R.id.lon)).setText(getString(R.string.mapsactivity_text_lon) + " " + String.valueOf(longitude));
            ((TextView) findViewById(R.id.akurasi)).setText(getString(R.string.mapsactivity_text_akurasi) + " " + String.valueOf(Math.round(accuracy)) + " " + getString(R.string.main_meter));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Before onMapReady has set map, only the text fields change.
     */
    private void refreshLocation() {
        // Removed before the early return below, so an old pulse ring does not stay on the map
        // while the animator is retargeted.
        if (this.pulseCircle != null) this.pulseCircle.remove();

        final double lat = App.mainActivity.gpsTracker.getLatitude();
        final double lon = App.mainActivity.gpsTracker.getLongitude();
        final double accuracy = App.mainActivity.gpsTracker.getAccuracy();

        showLocationInfo(lat, lon, accuracy);
        if (this.map == null) return;

        // Each accuracy band zooms in one more level: under 50 m gives 18, under 100 gives 17,
        // under 500 gives 16, under 1000 gives 15, under 2000 gives 14, and 2000 m or worse keeps
        // 13. For example, 320 m fails the first two tests and gets 16.
        int cameraZoom = 13;
        if (accuracy < 50) cameraZoom = 18;
        else if (accuracy < 100) cameraZoom = 17;
        else if (accuracy < 500) cameraZoom = 16;
        else if (accuracy < 1000) cameraZoom = 15;
        else if (accuracy < 2000) cameraZoom = 14;

        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), cameraZoom));

        // Removed before adding, so repeated refreshes do not stack circles.
        if (this.accuracyCircle != null) this.accuracyCircle.remove();

        // Both branches draw the same geometry; only the color differs, light gray under malamHari
        // and blue otherwise, with alpha 20 for the fill and 30 for the stroke.
        if (Utils.malamHari() == true) {
            this.accuracyCircle = this.map.addCircle(new CircleOptions()
                    .center(new LatLng(lat, lon))
                    .radius(accuracy)
                    .fillColor(Color.argb(20, 225, 225, 225))
                    .strokeColor(Color.argb(30, 225, 225, 225))
                    .strokeWidth(2)
                    .zIndex(1)
            );
        } else {
            this.accuracyCircle = this.map.addCircle(new CircleOptions()
                    .center(new LatLng(lat, lon))
                    .radius(accuracy)
                    .fillColor(Color.argb(20, 0, 50, 240))
                    .strokeColor(Color.argb(30, 0, 50, 240))
                    .strokeWidth(2)
                    .zIndex(1));
        }

        // No fill is set, so only the stroke shows. It starts at the full accuracy radius until
        // the first animation frame resets it.
        this.pulseCircle = this.map.addCircle(new CircleOptions()
                .center(new LatLng(lat, lon))
                .radius(accuracy)
                .strokeWidth(3)
                .zIndex(2));

        // One animator is reused across refreshes; a running one is ended before its values are
        // reset for the new accuracy, and its listener gives way to the new one.
        if (pulseAnimator == null) {
            pulseAnimator = new ValueAnimator();
        } else if (pulseAnimator.isStarted()) {
            pulseAnimator.end();
        }
        pulseAnimator.removeAllUpdateListeners();

        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
        // The int values run from 0 to the accuracy truncated to an int. The listener reads the
        // fraction and the double accuracy instead, so these values only give the animation its
        // range and timing.
        pulseAnimator.setIntValues(0, (int) accuracy);
        pulseAnimator.setDuration(1200);
        pulseAnimator.setEvaluator(new IntEvaluator());
        // The ring grows slowly, then faster, over each 1200 ms cycle. It restarts from zero until
        // the next refresh ends it or onDestroy cancels it.
        pulseAnimator.setInterpolator(new AccelerateInterpolator());
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                try {
                    // The interpolated fraction, from 0 to 1, drives both the fade and the growth.
                    // At 0.5, alpha is round(50 - 25) = 25 and the radius is half the accuracy.
                    float animatedFraction = animator.getAnimatedFraction();

                    if (Utils.malamHari() == true)
                        pulseCircle.setStrokeColor(Color.argb(Math.round(50 - (50 * animatedFraction)), 225, 225, 225));
                    else
                        pulseCircle.setStrokeColor(Color.argb(Math.round(50 - (50 * animatedFraction)), 0, 50, 240));

                    pulseCircle.setRadius(animatedFraction * (double) accuracy);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        pulseAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        prepareToolbar(getResources().getString(R.string.activity_location));

        try {
            // Without a tracker, only the lokasiTidakTersedia view is shown and the map is never
            // requested, so onMapReady and all map drawing are skipped.
            if (App.mainActivity == null || App.mainActivity.gpsTracker == null) {
                findViewById(R.id.lokasiTidakTersedia).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.adaLatLon).setVisibility(View.VISIBLE);

                // Filled right away, so the coordinates appear before the map has loaded.
                showLocationInfo(App.mainActivity.gpsTracker.getLatitude(), App.mainActivity.gpsTracker.getLongitude(), App.mainActivity.gpsTracker.getAccuracy());

                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                        .getMapAsync(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Replaces whatever callback App.mainActivity held. The location and source passed in are
        // ignored; refreshLocation rereads gpsTracker on each call.
        if (App.mainActivity != null) App.mainActivity.locationCallback = new MainActivity.LocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location, int source) {
                refreshLocation();
            }
        };

        findViewById(R.id.btnGoogleMap).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                // Targets the external maps app by explicit package and class name; startActivity
                // throws if no such activity is installed.
                mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(mapIntent);
                // Marks App.mainActivity as not initialized once the external map has been
                // started.
                App.mainActivity.initialized = false;
            }
        });
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        Utils._finish(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared so that updates arriving after this screen is gone no longer call
        // refreshLocation, and the endless pulse stops with the screen.
        if (App.mainActivity != null) App.mainActivity.locationCallback = null;
        if (pulseAnimator != null) pulseAnimator.cancel();
    }
}
