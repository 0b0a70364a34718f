/*
 * Gets balanced-power fixes through the GoogleApiClient location API and hands each one to the
 * listener, tagged with source 2. Setup is asynchronous. The constructor builds and connects the
 * client, and updates start only in onConnected, using the request built just after connect is
 * called. A suspended connection is reconnected, which leads to onConnected requesting updates
 * again. A failed connection is ignored, and the tracker then delivers nothing.
 */
package com.galvinor.datacapture.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.galvinor.datacapture.activity.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LegacyLocationTracker implements GoogleApiClient.ConnectionCallbacks,
                                               GoogleApiClient.OnConnectionFailedListener,
                                               LocationListener {
    public GoogleApiClient apiClient;
    private Context context;
    public LocationRequest locationRequest;

    /**
     * These statics are shared by all instances and read in createLocationRequest, so changes
     * affect only trackers built afterwards.
     */
    public static int intervalMillis = 15*1000;                                          //Location update interval in ms
    public static int fastestIntervalMillis = 55*1000;                                      //Fastest location update interval in ms
    public static int numUpdates = 1;                                           //Location update count

    private MainActivity.LocationUpdateListener callback = null;

    public LegacyLocationTracker(Activity activity, MainActivity.LocationUpdateListener callback) {
        this.context = activity;
        this.callback = callback;

        buildApiClient();
        createLocationRequest();
    }

    /**
     * synchronized locks this tracker, so only one thread at a time can build and replace
     * apiClient.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        apiClient.connect();
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(intervalMillis);
        locationRequest.setFastestInterval(fastestIntervalMillis);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // With one update the request expires after the first delivered fix.
        locationRequest.setNumUpdates(numUpdates);
    }

    protected void startLocationUpdates() {
        try {
            // With neither fine nor coarse permission granted it returns quietly. Updates are then
            // requested only on a later onConnected.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected again, which re-requests updates.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Listener exceptions are printed so they do not propagate into the location API.
            if (callback!=null) callback.onLocationUpdate(location,2);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
