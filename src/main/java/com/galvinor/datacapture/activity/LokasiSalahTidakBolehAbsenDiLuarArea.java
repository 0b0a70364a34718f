/*
 * Shows a map of the user's position next to the stored locations of the employee, and offers a
 * retry that checks the location again. drawUserLocation and updateMarkers draw the position from
 * App.mainActivity.gpsTracker and the provider's locations, and frame the view on the user and the
 * nearest location. A retry that passes Utils.isLokasiSesuai forwards the extras to the next
 * screen. A failed retry asks for a location sync, restarts the 60-second timeout and polls with
 * RetryTimer until the sync button is hidden, then redraws the map. Location callbacks from the
 * main activity redraw without moving the camera, and onDestroy stops both timers, the pulse and
 * the callback.
 */
package com.galvinor.datacapture.activity;

import android.Manifest;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.galvinor.datacapture.map.BubbleMarker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class LokasiSalahTidakBolehAbsenDiLuarArea extends _AppCompatActivity implements OnMapReadyCallback {

    /**
     * Vars.
     */
    private Bundle extras;
    /**
     * context and activity both hold this activity; the navigation code uses them when starting
     * the next screen and finishing this one.
     */
    private Context context;
    private Activity activity;
    /**
     * Spins while a retry is in progress and is hidden again once RetryTimer sees the sync finish.
     */
    private ImageView syncIndicator;
    private Button retryButton;
    private Animation rotateAnimation;
    /**
     * The 60-second timeout that cancels the screen; RetryTimer is the separate one-second poll.
     */
    private CountDownTimer timer;
    private RetryTimer retryTimer;

    /**
     * Map
     */
    private GoogleMap map;

    /**
     * When the provider returns rows, updateMarkers reads this marker's position without a null
     * check, so drawUserLocation must have run before it.
     */
    private Marker userMarker;
    /**
     * Markers for the employee's locations, removed from the map and rebuilt on each updateMarkers
     * call.
     */
    private List<Marker> markers = new ArrayList<>();
    public Circle accuracyCircle;
    public Circle pulseCircle;
    public ValueAnimator pulseAnimator;

    /**
     * Untuk meng-cancel timer.
     */
    private void cancelTimer() {
        if (timer != null) timer.cancel();
    }

    /**
     * Returns true only after starting the next screen and finishing this one; the target is
     * chosen from the task and the alasanmasukkeluar rows. On false, the caller starts RetryTimer
     * to wait for the sync requested here.
     */
    private boolean proceedIfLocationValid() {
        if (Utils.isLokasiSesuai(context, extras.getInt("idpegawai"))) {

            Intent intent;

            if (extras.getInt("task") == _Face.TASK_IDENTIFICATION_AUTOMATIC) {
                intent = new Intent(LokasiSalahTidakBolehAbsenDiLuarArea.this, PengenalanOtomatisResult.class);
            } else {
                // check alasan masuk keluar
                Cursor c = context.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"), null, " lower(tampilsaat) LIKE '%" + extras.getString("masukkeluar").toLowerCase() + "%' ", null, null);
                if (c != null && c.getCount() > 0) {
                    intent = new Intent(LokasiSalahTidakBolehAbsenDiLuarArea.this, ProfilPegawai.class);
                } else {
                    intent = new Intent(LokasiSalahTidakBolehAbsenDiLuarArea.this, Identification.class);
                    extras.putInt("idalasanmasukkeluar", 0);
                    extras.putString("alasanmasukkeluar", "");
                }

                if (c != null) c.close();
            }

            // The konfirmasi marker and all the changes above travel in the forwarded bundle.
            extras.putString("konfirmasi", "l");
            intent.putExtras(extras);

            Utils._startActivity(context, intent);
            Utils._finish(activity);

            return true;
        } else {
            // A location sync is requested and the timeout restarted, because the retry button
            // cancelled it.
            Utils.doSyncOnlyLokasi();
            startTimeout();
        }

        return false;
    }

    /**
     * doe netepke markers pegawai nang peta wes.
     */
    private void updateMarkers(boolean forced) {
        // The employee id is the last path segment, for example id 12 queries
        // .../pegawailokasilatlon/12.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pegawailokasilatlon/" + String.valueOf(extras.getInt("idpegawai"))), null, null, null, null);

        if (cursor != null) {
            int size = markers.size();

            // Old markers are taken off the map before redrawing. With an empty result no new ones
            // are added.
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    markers.get(i).remove();
                }
            }

            if (cursor.getCount() > 0) {
                markers = new ArrayList<>();

                // The bounds always include the user and, at most, one stored location, the
                // nearest, so the camera frames just those two points.
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(userMarker.getPosition());

                LatLng nearestLatLng = null;
                // Starting value in metres; a location farther than this is never picked as
                // nearest, and the bounds then hold only the user.
                double nearestDistance = 9999999.0;

                while (cursor.moveToNext()) {
                    double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                    int dimen = (int) getResources().getDimension(R.dimen.umum_24dp);

                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.nocompany);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(dimen, dimen));

                    // The ImageView is drawn into a bubble bitmap that becomes the marker icon.
                    BubbleMarker bubble = new BubbleMarker(context);
                    bubble.setContent(imageView);

                    LatLng latLng = new LatLng(lat, lon);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bubble.createBitmap()));

                    Marker marker = map.addMarker(markerOptions);
                    markers.add(marker);

                    if (userMarker != null) {
                        try {
                            float[] result = new float[2];
                            // distanceBetween writes the distance in metres to result[0] and the
                            // initial bearing to result[1].
                            Location.distanceBetween(userMarker.getPosition().latitude, userMarker.getPosition().longitude, lat, lon, result);

                            if (result[0] < nearestDistance) {
                                nearestDistance = result[0];
                                nearestLatLng = new LatLng(lat, lon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (nearestLatLng != null) {
                    boundsBuilder.include(nearestLatLng);
                }

                LatLngBounds bounds = boundsBuilder.build();
                int padding = 0;

                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;

                // Only forced calls move the camera. Location callbacks pass false, so they
                // refresh the markers but keep the user's own pan and zoom.
                if (forced) {
                    // The bounds are fitted to the full screen size in pixels with zero padding.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    map.moveCamera(cameraUpdate);
                    // The camera then zooms out 1.5 levels with animation, for example from zoom
                    // 16 to 14.5, so the points sit away from the edges.
                    map.animateCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom - 1.5f));
                }
            }

            cursor.close();
        }
    }

    /**
     * timer diuntul handling timeoute.
     */
    private void startTimeout() {
        cancelTimer();
        // Sixty seconds, ticking each second with no-op ticks. When it finishes, the screen exits
        // the way the toolbar back button does.
        timer = new CountDownTimer(60000L, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // onToolbarBack plays the cancel sound.
                onToolbarBack();
            }
        }.start();
    }

    /**
     * Does nothing unless the main activity and its GPS tracker exist. Otherwise the user marker
     * and both circles are removed and redrawn at the tracker's latitude and longitude, with the
     * accuracy as radius in metres.
     */
    private void drawUserLocation() {
        if (App.mainActivity != null && App.mainActivity.gpsTracker != null) {
            if (pulseCircle != null) pulseCircle.remove();

            double lastLat = App.mainActivity.gpsTracker.getLatitude();
            double lastLon = App.mainActivity.gpsTracker.getLongitude();
            double lastRadius = App.mainActivity.gpsTracker.getAccuracy();

            LatLng latLng = new LatLng(lastLat, lastLon);

            if (userMarker != null) {
                userMarker.remove();
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            userMarker = map.addMarker(markerOptions);

            /*
            Gambar lingkaran displacement arco point wes.
             */
            if (accuracyCircle != null) accuracyCircle.remove();

            // The night style uses a light grey, other times a blue. Fill alpha is 20 and stroke
            // alpha 30 out of 255, so the circle stays faint over the map.
            if (Utils.malamHari()) {
                CircleOptions circleOptions = new CircleOptions();

                circleOptions.center(userMarker.getPosition());
                circleOptions.radius(lastRadius);
                circleOptions.fillColor(Color.argb(20, 225, 225, 225));
                circleOptions.strokeColor(Color.argb(30, 225, 225, 225));
                circleOptions.strokeWidth(2);
                circleOptions.zIndex(1);

                accuracyCircle = map.addCircle(circleOptions);
            } else {
                CircleOptions circleOptions = new CircleOptions();

                circleOptions.center(userMarker.getPosition());
                circleOptions.radius(lastRadius);
                circleOptions.fillColor(Color.argb(20, 0, 50, 240));
                circleOptions.strokeColor(Color.argb(30, 0, 50, 240));
                circleOptions.strokeWidth(2);
                circleOptions.zIndex(1);

                accuracyCircle = map.addCircle(circleOptions);
            }

            /*
            Gambar lingkaran radius gps wes.
             */
            if (pulseCircle != null) pulseCircle.remove();

            // The pulse circle has only a stroke and zIndex 2, so it draws above the accuracy
            // circle at zIndex 1.
            CircleOptions circleOptions = new CircleOptions();

            circleOptions.center(userMarker.getPosition());
            circleOptions.radius(lastRadius);
            circleOptions.strokeWidth(3);
            circleOptions.zIndex(2);

            pulseCircle = map.addCircle(circleOptions);

            // The animator is reused. A running pulse is ended before it is reconfigured, and its
            // listener gives way to the new one.
            if (pulseAnimator == null) {
                pulseAnimator = new ValueAnimator();
            } else if (pulseAnimator.isStarted()) {
                pulseAnimator.end();
            }
            pulseAnimator.removeAllUpdateListeners();

            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
            // The listener below uses the animated fraction, not these int values. It scales the
            // radius to lastRadius times the fraction and fades the stroke alpha from 50 to 0; at
            // fraction 0.5 the alpha is 25. The fraction comes after the AccelerateInterpolator,
            // so the ring grows slowly at first, then fast, once every 1200 ms without end.
            pulseAnimator.setIntValues(0, (int) lastRadius);// mulai opo sampe opo.
            pulseAnimator.setDuration(1200);
            pulseAnimator.setEvaluator(new IntEvaluator());
            pulseAnimator.setInterpolator(new AccelerateInterpolator());
            pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        float animatedFraction = valueAnimator.getAnimatedFraction();

                        if (Utils.malamHari()) {
                            pulseCircle.setStrokeColor(Color.argb(Math.round(50 - (50 * animatedFraction)), 225, 225, 225));
                        } else {
                            pulseCircle.setStrokeColor(Color.argb(Math.round(50 - (50 * animatedFraction)), 0, 50, 240));
                        }

                        pulseCircle.setRadius(lastRadius * animatedFraction);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            pulseAnimator.start();
        }
    }

    /**
     * DO SINGKRONAN UNTUOK DO CEK LOKASINE. Wes
     */
    private class RetryTimer extends CountDownTimer {

        /**
         * Built in onCreate with 1000 ms length and interval, so each start is a one-second wait
         * that ends in onFinish.
         */
        public RetryTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // While App.mainActivity.syncButton is visible, the timer restarts itself, so the
            // check repeats about once a second. Once it is GONE, the map is redrawn with the
            // camera reframed, the spinner stops and the retry button comes back.
            if (App.mainActivity.syncButton.getVisibility() == View.GONE) {

                if (map != null) {
                    try {
                        // The my-location layer is on only when machine.fixgps_gunakan equals "t".
                        // A SecurityException from missing permission is caught and the redraw
                        // goes on.
                        map.setMyLocationEnabled(App.mainActivity.machine.fixgps_gunakan.equals("t"));
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                drawUserLocation();
                updateMarkers(true);
                syncIndicator.clearAnimation();
                syncIndicator.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            } else {
                retryTimer.start();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * doe netepke peta need markers pegawai wes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map style follows the time of day: malamHari picks the night style, soreHari the
        // afternoon one, and anything else the normal one.
        map = googleMap;

        try {
            map.setMyLocationEnabled(App.mainActivity.machine.fixgps_gunakan.equals("t"));
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (Utils.malamHari()) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_malam));
        } else if (Utils.soreHari()) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_sore));
        } else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(App.mainActivity, R.raw.mapstyle_normal));
        }

        // The first draw is forced, so the camera starts framed on the user and the nearest
        // location.
        if (extras != null) {
            drawUserLocation();
            updateMarkers(true);
        }

        // With neither fine nor coarse location granted, the method returns before the my-location
        // button listener is installed.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true consumes the click, so the map's default my-location move does
                // not run and the forced reframe is used instead. Returning false, when no tracker
                // exists, leaves the default.
                if (App.mainActivity != null && App.mainActivity.gpsTracker != null) {
                    drawUserLocation();
                    updateMarkers(true);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lokasisalahtidakbolehabsendiluararea);

        prepareToolbar(getResources().getString(R.string.activity_lokasisalah));

        extras = getIntent().getExtras();

        context = this;
        activity = this;

        // The match ignores case. Values other than "m" and "k" leave the toolbar without a badge.
        if ("m".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
        } else if ("k".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
        }

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        syncIndicator = findViewById(R.id.syncindikator);
        syncIndicator.setVisibility(View.GONE);

        Utils.play(R.raw.lokasi_absen_salah);

        // The timeout starts at once, so the screen cancels itself if nothing succeeds within a
        // minute.
        startTimeout();

        retryTimer = new RetryTimer(1000, 1000);

        // check ada lokasi tersedia gak nang kene
        Utils.doSyncOnlyLokasi();

        try {
            // The map, retry button and location callback are set up only when a GPS tracker
            // exists. Otherwise only the lokasiTidakTersedia view is shown, and no map or retry is
            // wired.
            if (App.mainActivity != null && App.mainActivity.gpsTracker != null) {
                findViewById(R.id.adaLatLon).setVisibility(View.VISIBLE);

                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);

                retryButton = findViewById(R.id.btncobalagi);
                retryButton.setOnClickListener(new _OnClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The retry button stays hidden while a check is pending; RetryTimer shows
                        // it again.
                        retryButton.setVisibility(View.GONE);
                        syncIndicator.startAnimation(rotateAnimation);
                        syncIndicator.setVisibility(View.VISIBLE);

                        // The timeout is cancelled before the check. A failed check restarts it
                        // inside proceedIfLocationValid.
                        cancelTimer();

                        if (!proceedIfLocationValid()) {
                            retryTimer.start();
                        }
                    }
                });

                // This replaces whatever callback the main activity held. onDestroy clears it so
                // updates stop reaching this screen.
                App.mainActivity.locationCallback = new MainActivity.LocationUpdateListener() {
                    @Override
                    public void onLocationUpdate(Location location, int source) {
                        drawUserLocation();
                        updateMarkers(false);
                    }
                };
            } else {
                findViewById(R.id.lokasiTidakTersedia).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timeout; the rest of the cleanup runs below.
        cancelTimer();

        try {
            // Both timers are stopped so neither fires after the activity is destroyed, as are
            // the endless pulse and the location updates to this screen.
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            if (pulseAnimator != null) pulseAnimator.cancel();
            if (App.mainActivity != null) App.mainActivity.locationCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        // Only the timeout is cancelled here. The retry timer, pulse and location callback are
        // stopped in onDestroy.
        cancelTimer();

        Utils.playDelay(R.raw.proses_dibatalkan);
        Utils._finish(activity);
    }
}
