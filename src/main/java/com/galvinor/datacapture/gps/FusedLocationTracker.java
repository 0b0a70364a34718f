/*
 * Asks the fused location provider for high-accuracy fixes and passes each location it gets to the
 * listener, tagged with source 3. All the work happens in the constructor. It builds the request,
 * forwards the cached last location once that lookup succeeds, and then registers a callback for
 * fresh fixes. With numUpdates at 1 the request expires after one delivered update. The static
 * settings are read only when a request is built, so changing them affects only trackers created
 * later.
 */
package com.galvinor.datacapture.gps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.helper.App;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class FusedLocationTracker {
    private FusedLocationProviderClient fusedClient;
    public LocationRequest locationRequest;

    public static int intervalMillis = 5*1000;                                          //Location update interval in ms
    public static int fastestIntervalMillis = 1*1000;                                      //Fastest location update interval in ms
    public static int numUpdates = 1;                                           //Location update count

    private Context context;

    private MainActivity.LocationUpdateListener callback = null;

    private LocationCallback locationCallback;

    public FusedLocationTracker(Activity activity, MainActivity.LocationUpdateListener callback){
        this.context = activity;
        this.callback = callback;
        createLocationRequest();
        fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
        // The success listener is scoped to App.mainActivity rather than the activity passed in.
        // getLastLocation can succeed with null when no fix is cached, and that null is forwarded
        // as well.
        fusedClient.getLastLocation().addOnSuccessListener(App.mainActivity,new OnSuccessListener<Location>(){
            @Override
            public void onSuccess(Location location) {
                dispatchLocation(location);
            }
        });
        this.locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location:locationResult.getLocations()){
                    dispatchLocation(location);
                }
            }
        };
        requestUpdates();
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(intervalMillis);
        locationRequest.setFastestInterval(fastestIntervalMillis);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setNumUpdates(numUpdates);
    }

    /**
     * Exceptions from the listener are printed and swallowed, so a failing consumer cannot break
     * the location callbacks.
     */
    public void dispatchLocation(Location location) {
        try {
            if (callback!=null) callback.onLocationUpdate(location,3);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void requestUpdates() {
        // A null looper delivers callbacks on the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        fusedClient.requestLocationUpdates(locationRequest,locationCallback,null);
    }



}
