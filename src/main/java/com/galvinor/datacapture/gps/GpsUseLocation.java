/*
 * updateLocation registers this object with whichever platform providers are enabled and seeds
 * lastLocation from their cached fixes. onLocationChanged then overwrites lastLocation with each
 * live fix. The LocationManager field is shared between updateLocation and stopUpdates.
 * stopUpdates therefore does nothing until updateLocation has fetched the manager.
 */
package com.galvinor.datacapture.gps;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.galvinor.datacapture.activity.MainActivity;

/**
 * Listens to the platform network and GPS providers and forwards each fix with source 1. Updates
 * start from the constructor and end with stopUpdates.
 */
public class GpsUseLocation extends Service implements LocationListener {

    private final Context context;
    private Location lastLocation;
    private MainActivity.LocationUpdateListener callback = null;
    protected LocationManager locationManager;

    public GpsUseLocation(Activity activity,MainActivity.LocationUpdateListener callback) {
        context = activity;
        this.callback = callback;

        updateLocation();
    }

    /**
     * Returns lastLocation as it stands after the lookups, so on a first call it is null when no
     * provider is enabled or none has a cached fix. Exceptions, such as a missing location
     * permission, are printed and swallowed, and whatever was set before the failure is returned.
     */
    public Location updateLocation() {
        try {
            locationManager = (LocationManager) context
                    .getSystemService(Service.LOCATION_SERVICE);

            try {locationManager.removeTestProvider("gps");}catch(Exception e){}

            boolean isGpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off nothing is registered, so no callback ever fires from this
            // object.
            if (!isGpsEnabled && !isNetworkEnabled) {
                //No Provider enabled
            } else {
                if (isNetworkEnabled) {
                    // A 10 ms minimum interval and a 1 m minimum distance let almost every fix the
                    // provider produces through.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            10,
                            1, this);

                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // GPS runs after network, so when both are enabled its last known fix, when it has
                // one, replaces the network one.
                if (isGpsEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            10,
                            1, this);
                    if (locationManager != null) {
                        Location gpsLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gpsLocation != null) lastLocation = gpsLocation;


                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return lastLocation;
    }

    /**
     * Ends the updates requested by updateLocation, so the activity is no longer held.
     */
    public void stopUpdates() {
        // removeUpdates unregisters this listener from every provider at once, so one call ends
        // both the network and GPS requests.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each live fix is forwarded without filtering; choosing between sources is left to the
        // listener.
        lastLocation = location;
        try {
            if (callback!=null) callback.onLocationUpdate(location,1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
